package om.tikram.app.flow

import androidx.compose.runtime.DisposableEffectResult

/** Invalidates the listing attempt when the route leaves composition. */
internal class WhoListedRouteDisposableEffect(
    private val model: FlowModel,
) : DisposableEffectResult {
    /**
     * Compose calls this when the effect leaves composition or its keys change.
     */
    override fun dispose() = model.invalidateListingAttempt()
}
