/*
 * Maps each tap to a fraction of the element's width and hands that fraction to the seek callback
 * held in State.
 */
package om.tikram.app.design

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class VoiceNoteBubbleTapSeek(
    private val seekDelegate: State<(Float) -> Unit>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // For example, a tap at x = 75 on a 300 px wide element seeks to 0.25.
        detectTapGestures { offset ->
            seekDelegate.value((offset.x / size.width).coerceIn(0f, 1f))
        }
    }
}
