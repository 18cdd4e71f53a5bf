/*
 * Maps a tap on the player row to a fraction of its width and sends it to the current seek
 * callback.
 */
package om.tikram.app.design

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class VoicePlayerRowTapSeek(
    private val seekDelegate: State<(Float) -> Unit>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures { offset ->
            seekDelegate.value((offset.x / size.width).coerceIn(0f, 1f))
        }
    }
}
