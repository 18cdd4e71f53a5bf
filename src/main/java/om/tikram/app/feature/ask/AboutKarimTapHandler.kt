package om.tikram.app.feature.ask

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Pointer handler for the about sheet content: detects taps and does nothing
 * with them, so they are consumed here.
 */
internal object AboutKarimTapHandler : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Keep onTap empty: anything added here would run on every tap inside the about sheet
        // content.
        detectTapGestures(onTap = {})
    }
}
