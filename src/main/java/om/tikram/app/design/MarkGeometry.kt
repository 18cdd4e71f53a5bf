package om.tikram.app.design

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Path

/**
 * Geometry of the mark on a 108-unit canvas.
 */
object MarkGeometry {
    const val CANVAS = 108f

    /** Stroke width in canvas units. */
    const val STROKE = 9f

    /**
     * Both eyes sit 9 units either side of x = 54, the centre of the canvas.
     */
    val eyeRight = Offset(63f, 30f)
    val eyeLeft = Offset(45f, 30f)
    const val EYE_HALF_WIDTH = 6.5f
    const val EYE_HALF_HEIGHT = 6f

    /** The open bowl outline, from (74,45) around to (30,52). */
    fun bowl(): Path = Path().apply {
        moveTo(74f, 45f)
        // Each arc starts exactly where the last segment ended, so forceMoveTo = false keeps one
        // unbroken outline. Here the centre is (74, 49) with radius 4, running from (74, 45) to
        // (78, 49).
        arcTo(Rect(70f, 45f, 78f, 53f), startAngleDegrees = -90f, sweepAngleDegrees = 90f, forceMoveTo = false)
        lineTo(78f, 63f)
        arcTo(Rect(58f, 53f, 78f, 73f), startAngleDegrees = 0f, sweepAngleDegrees = 90f, forceMoveTo = false)
        lineTo(40f, 73f)
        arcTo(Rect(30f, 53f, 50f, 73f), startAngleDegrees = 90f, sweepAngleDegrees = 90f, forceMoveTo = false)
        lineTo(30f, 52f)
    }

    /** An eye diamond centred on the origin. */
    fun eye(): Path = Path().apply {
        // The diamond is 13 units wide and 12 tall. Callers must translate it to eyeLeft or
        // eyeRight.
        moveTo(EYE_HALF_WIDTH, 0f)
        lineTo(0f, EYE_HALF_HEIGHT)
        lineTo(-EYE_HALF_WIDTH, 0f)
        lineTo(0f, -EYE_HALF_HEIGHT)
        close()
    }
}
