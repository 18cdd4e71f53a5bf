/*
 * Claims a queued report that has no owner for the expected owner, then updates the Compose state
 * that tracks the unowned report and the claim in progress. The outbox is flushed only if the
 * claim succeeded.
 */
package om.tikram.app.feature.feedback

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import om.tikram.app.flow.FlowModel

internal suspend fun claimAndFlush(
    model: FlowModel,
    expected: FeedbackOwner,
    center: FeedbackCenter,
    candidate: QueuedReport,
    unownedReport: MutableState<QueuedReport?>,
    claimingUnowned: MutableState<Boolean>,
) {
    // The claim runs on the IO dispatcher. A null result means nothing was claimed, and
    // unownedReport keeps its value.
    val claimed = withContext(Dispatchers.IO) { claimCopiedReport(center, candidate, expected) }
    if (claimed != null) {
        unownedReport.value = null
        // Flush only while the session that claimed the report is still the active one.
        if (model.backend.session.state.value.verifiedUserId == expected.userId &&
            model.backend.session.state.value.authGeneration == expected.generation) {
            center.outbox.flush()
        }
    }
    // Cleared both when the claim succeeds and when it does not.
    claimingUnowned.value = false
}
