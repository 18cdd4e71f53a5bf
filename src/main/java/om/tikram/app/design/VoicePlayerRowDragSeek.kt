/*
 * Seeks continuously while a horizontal drag moves, sending the pointer's clamped width fraction
 * to the seek callback on every drag event.
 */
package om.tikram.app.design

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class VoicePlayerRowDragSeek(
    private val seekDelegate: State<(Float) -> Unit>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectHorizontalDragGestures(
            onHorizontalDrag = { change, _ ->
                change.consume()
                seekDelegate.value((change.position.x / size.width).coerceIn(0f, 1f))
            },
        )
    }
}
