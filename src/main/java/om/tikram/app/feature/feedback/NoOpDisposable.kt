/*
 * Lets a Compose DisposableEffect return a result when nothing needs undoing.
 */
package om.tikram.app.feature.feedback

import androidx.compose.runtime.DisposableEffectResult

/** Trivial no-op disposable. */
class NoOpDisposable : DisposableEffectResult {
    override fun dispose() {}
}
