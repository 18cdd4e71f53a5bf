package om.tikram.app.flow

import androidx.compose.runtime.Composable
import om.tikram.app.data.model.Hypothesis
import om.tikram.app.data.model.JobSpec

/**
 * The diagnosis' place step: where the job happens, with the places offered for the trade (or
 * group) of the likeliest cause [top].
 */
@Composable
internal fun DiagnosisCandidateBoard(model: FlowModel, spec: JobSpec, go: (String) -> Unit, top: Hypothesis?) {
    FinalJobLocationSection(model, spec, go, category = top?.trade ?: top?.group)
}
