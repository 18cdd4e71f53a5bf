package om.tikram.app.design

import androidx.compose.runtime.DisposableEffectResult

/** Effect result with nothing to clean up. */
class TikramScreenDisposable : DisposableEffectResult {
    /**
     * Disposing does nothing, so calling it more than once has no effect.
     */
    override fun dispose() {}
}
