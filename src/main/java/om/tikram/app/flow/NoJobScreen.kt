/*
 * Fetches job cards for a list of ids while tolerating partial failure, and renders an empty-state
 * screen with two navigation actions. loadCards requests each card from the backend one after
 * another in id order. NoJobScreen holds no state and only forwards button presses to the
 * callbacks its caller supplies.
 */
package om.tikram.app.flow

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import om.tikram.app.R
import om.tikram.app.data.model.JobCard
import om.tikram.app.design.FitOrScrollColumn
import om.tikram.app.design.GhostButton
import om.tikram.app.design.StateBlock
import om.tikram.app.design.StateKind
import om.tikram.app.design.TikramScreen

// Loads each card on its own; failed ones are skipped, and the first error is
// rethrown only when no card could be loaded at all.
internal suspend fun loadCards(model: FlowModel, ids: List<String>): List<JobCard> {
    if (ids.isEmpty()) return emptyList()
    var firstError: Exception? = null
    val cards = ids.mapNotNull { id ->
        try {
            model.backend.pro.jobCard(id)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (firstError == null) firstError = e
            null
        }
    }
    // For ids a and b where a fails and b loads, the result is just b; if both fail, a's exception
    // is thrown.
    firstError?.let { error -> if (cards.isEmpty()) throw error }
    return cards
}

@Composable
internal fun NoJobScreen(onToday: () -> Unit, onSwitchRole: () -> Unit) {
    TikramScreen {
        FitOrScrollColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(horizontal = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Equal weights on both spacers center the state block vertically when the content
            // fits.
            Spacer(Modifier.weight(1f))
            StateBlock(
                kind = StateKind.Empty,
                message = stringResource(R.string.rt_no_job),
                null,
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    GhostButton(stringResource(R.string.rt_back_today), onToday)
                    GhostButton(stringResource(R.string.rn_switch_role), onSwitchRole)
                }
            }
            Spacer(Modifier.weight(1f))
        }
    }
}
