package om.tikram.app.feature.roles

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * A [PointerInputEventHandler] that routes Compose's transform gestures
 * (`detectTransformGestures`) into the photo editor: each frame it forwards the pan
 * and zoom delta to [onMove].
 */
internal class PhotoMoveGestureHandler(
    private val onMove: (dragBy: Offset, zoomBy: Float) -> Unit,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Centroid and rotation are discarded. zoomDelta is a multiplier per frame, so 1.1f means
        // 10% larger and 1f means no zoom.
        detectTransformGestures(panZoomLock = false) { _, pan, zoomDelta, _ ->
            onMove(pan, zoomDelta)
        }
    }
}
