/*
 * Compose cleanup for the delete confirmation, a DeclineConfirmation; Compose calls dispose when
 * the effect leaves composition or its keys change, and it clears that confirmation.
 */
package om.tikram.app.flow

import androidx.compose.runtime.DisposableEffectResult

class JobsRouteDeleteDispose(
    private val deleteConfirmation: DeclineConfirmation,
) : DisposableEffectResult {
    override fun dispose() {
        deleteConfirmation.clear()
    }
}
