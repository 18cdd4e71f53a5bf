/*
 * Compose cleanup for the decline confirmation: Compose calls dispose when the effect leaves
 * composition or its keys change, and it clears that confirmation.
 */
package om.tikram.app.flow

import androidx.compose.runtime.DisposableEffectResult

class JobsRouteDeclineDispose(
    private val declineConfirmation: DeclineConfirmation,
) : DisposableEffectResult {
    override fun dispose() {
        declineConfirmation.clear()
    }
}
