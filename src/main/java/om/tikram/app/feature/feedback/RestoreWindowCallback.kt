/*
 * Puts back a window's previous callback when a tap-recording effect leaves composition.
 */
package om.tikram.app.feature.feedback

import android.view.Window
import androidx.compose.runtime.DisposableEffectResult

class RestoreWindowCallback(
    private val window: Window,
    private val recorder: TapRecorder,
    private val previous: Window.Callback,
) : DisposableEffectResult {
    override fun dispose() {
        // The identity check leaves the callback alone if something replaced the recorder.
        if (window.callback === recorder) window.callback = previous
    }
}
