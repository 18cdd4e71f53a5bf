/*
 * Runs a request block and routes any non-cancellation failure to onError, then to silence, a
 * consent prompt, an inline conversation error or a shown error; turnAction is finished on every
 * exit.
 */
package om.tikram.app.flow

import java.util.concurrent.CancellationException

internal suspend fun FlowModel.runActAskWithErrorHandling(
    block: suspend () -> Unit,
    isCurrent: () -> Boolean,
    onError: (Throwable) -> Unit,
    inline: Boolean,
    suppressInlineError: (Throwable) -> Boolean,
    turnAction: Long?,
) {
    try {
        block()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        if (!isCurrent()) return
        onError(e)
        if (!isCurrent()) return
        if (inline && suppressInlineError(e)) return
        if (e is FlowModel.RequestHomeChoicePending || e is FlowModel.RequestHomeUnavailable) return
        when {
            // A consent failure clears the stored AI consent and sets consentAsk instead of
            // showing the error.
            consentRequired(e) -> {
                session.aiConsent = null
                consentAsk = true
            }
            inline -> rememberConversationError(e)
            else -> showError(e)
        }
    } finally {
        turnAction?.let { finishTurnPendingAction(it) }
    }
}
