/*
 * An effect result whose dispose does nothing, for effects needing no cleanup.
 */
package om.tikram.app.feature.onboarding

import androidx.compose.runtime.DisposableEffectResult

internal class NoOpDisposable : DisposableEffectResult {
    override fun dispose() {}
}
