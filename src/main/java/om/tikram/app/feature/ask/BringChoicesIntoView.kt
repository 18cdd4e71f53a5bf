package om.tikram.app.feature.ask

import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.ui.geometry.Rect

/**
 * Scrolls the choices into view; the tall rect asks for as much of them as
 * fits to be revealed.
 */
internal suspend fun bringChoicesIntoView(choicesRequester: BringIntoViewRequester) {
    // Coordinates are relative to the requester's node; 100_000 only needs to exceed any viewport
    // height.
    choicesRequester.bringIntoView(Rect(0f, 0f, 1f, 100_000f))
}
