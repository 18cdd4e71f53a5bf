package om.tikram.app.flow

import androidx.compose.runtime.DisposableEffectResult
import kotlinx.coroutines.Job

/** Cancel the requote lookup when the screen leaves. `job` is the coroutine handle of that lookup. */
private class CancelRequoteOnDispose(
    private val job: Job?,
    private val model: FlowModel,
) : DisposableEffectResult {
    override fun dispose() {
        // A null job means no lookup was started, so nothing is cancelled.
        job?.let(model::cancelRequote)
    }
}
