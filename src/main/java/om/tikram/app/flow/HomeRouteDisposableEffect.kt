package om.tikram.app.flow

import androidx.compose.runtime.DisposableEffectResult

/** Clears the decline confirmation when the home route leaves composition. */
internal class HomeRouteDisposableEffect(
    private val declineConfirmation: DeclineConfirmation,
) : DisposableEffectResult {
    /**
     * Compose calls this when the effect leaves composition or its keys change.
     */
    override fun dispose() {
        declineConfirmation.clear()
    }
}
