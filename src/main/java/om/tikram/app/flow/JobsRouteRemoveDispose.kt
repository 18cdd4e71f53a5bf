/*
 * Compose cleanup for the remove confirmation, a DeclineConfirmation; Compose calls dispose when
 * the effect leaves composition or its keys change, and it clears that confirmation.
 */
package om.tikram.app.flow

import androidx.compose.runtime.DisposableEffectResult

class JobsRouteRemoveDispose(
    private val removeConfirmation: DeclineConfirmation,
) : DisposableEffectResult {
    override fun dispose() {
        removeConfirmation.clear()
    }
}
