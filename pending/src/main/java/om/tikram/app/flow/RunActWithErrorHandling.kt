/*
 * Runs an action's suspend block and routes its failures: timeouts and other exceptions reach
 * onError and then a notice or FeedbackTrail, only while isCurrent holds; cancellation is
 * rethrown; AuthIdentityChangedException is dropped; any given turnAction is always finished.
 */
package om.tikram.app.flow

import java.util.concurrent.CancellationException

import kotlinx.coroutines.TimeoutCancellationException

import om.tikram.app.data.net.AuthIdentityChangedException
import om.tikram.app.feature.feedback.FeedbackTrail

internal suspend fun FlowModel.runActWithErrorHandling(
    block: suspend () -> Unit,
    isCurrent: () -> Boolean,
    onError: (Throwable) -> Unit,
    showNoticeOnError: Boolean,
    turnAction: Long?,
) {
    // The timeout catch must come before the CancellationException catch, because a timeout is
    // itself a cancellation and would otherwise be rethrown.
    try {
        block()
    } catch (e: TimeoutCancellationException) {
        if (isCurrent()) {
            onError(e)
            if (isCurrent()) {
                if (showNoticeOnError) showError(e) else FeedbackTrail.error(e)
            }
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: AuthIdentityChangedException) {
        // Silently ignored: no error callback and no notice.
    } catch (e: Exception) {
        if (isCurrent()) {
            onError(e)
            if (isCurrent()) {
                if (showNoticeOnError) showError(e) else FeedbackTrail.error(e)
            }
        }
    } finally {
        turnAction?.let { finishTurnPendingAction(it) }
    }
}
