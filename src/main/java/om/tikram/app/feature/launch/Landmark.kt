package om.tikram.app.feature.launch

import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.vector.PathParser

/**
 * One landmark shown on the splash, with its outline as SVG path data [d]
 * drawn in a [Landmarks.BOX_WIDTH] x [Landmarks.BOX_HEIGHT] box.
 */
internal class Landmark(
    val index: Int,
    val day: String,
    val name: String,
    val note: String,
    val d: String,
) {
    /**
     * Parses [d] anew on each call; its coordinates are in box units, not dp.
     */
    fun path(): Path = PathParser().parsePathString(d).toPath()
}
