package om.tikram.app.design

import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathMeasure

/** A path with its measured length that hands out segments of it by arc
 *  length. The returned segment path is reused between calls. */
class DrawnPath(val path: Path) {
    private val measure = PathMeasure()
    /**
     * forceClosed is false, so length covers the open path without a closing edge.
     */
    init { measure.setPath(path, false) }
    val length: Float = measure.length
    private val seg: Path = androidx.compose.ui.graphics.Path()

    fun segment(from: Float, to: Float): Path {
        // The shared segment is cleared here, so callers holding an earlier result see it change.
        seg.reset()
        // An empty or reversed range returns an empty path.
        if (to > from) measure.getSegment(from, to, seg, true)
        return seg
    }
}
