package om.tikram.app.design

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.geometry.center
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

/**
 * A linear gradient: an angle in degrees and (fraction 0..1, Compose Color) stop pairs.
 */
public class TikramGradient(
    /** Angle in degrees. */
    public val angleDegrees: Float,
    /** (fraction 0..1, color), in paint order. */
    public val stops: List<Pair<Float, Color>>,
)

/**
 * This gradient as a brush over [size]. The angle reads as in CSS: 0° runs bottom to top, 90°
 * start to end, and the line is long enough for the stops to reach the corners.
 */
fun TikramGradient.brush(size: Size): Brush {
    val rad = Math.toRadians(angleDegrees.toDouble())
    val dir = Offset(sin(rad).toFloat(), -cos(rad).toFloat())
    val half = (abs(size.width * dir.x) + abs(size.height * dir.y)) / 2
    return Brush.linearGradient(*stops.toTypedArray(), start = size.center - dir * half, end = size.center + dir * half)
}
