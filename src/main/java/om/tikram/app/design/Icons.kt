/*
 * Maps trade category codes to icons and draws icons from SVG path data on a Compose canvas.
 * tradeIcon picks an IconName by exact string match, and TikramIcon parses that icon's path,
 * scales it from its 24-unit box to the canvas width, mirrors it in right-to-left layouts when the
 * icon allows, and then fills or strokes it.
 */
package om.tikram.app.design

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection

/**
 * Matching is exact and case-sensitive, so "Elec" or any unknown code falls to grid, while "other"
 * gets its own dots icon.
 */
fun tradeIcon(category: String): IconName = when (category) {
    "elec" -> IconName.bolt
    "plumb" -> IconName.drop
    "ac" -> IconName.fan
    "appl" -> IconName.washer
    "paint" -> IconName.roller
    "clean" -> IconName.sparkle
    "movers" -> IconName.truck
    "garden" -> IconName.palm
    "cctv" -> IconName.dome
    "pest" -> IconName.bug
    "handy" -> IconName.hammer
    "wood" -> IconName.saw
    "pool" -> IconName.waves
    "clay" -> IconName.brick
    "water" -> IconName.tank
    "other" -> IconName.dots
    else -> IconName.grid
}

/**
 * Drawing reads only tint; color matters only as tint's default, and strokeWidth is in path units,
 * so 2 becomes 4 pixels on a 48-pixel canvas.
 */
@Composable
fun TikramIcon(
    name: IconName,
    color: Color = LocalContentColor.current,
    size: Dp = TikramSizes.icon,
    modifier: Modifier = Modifier,
    strokeWidth: Float = 2f,
    // Most callers name the colour `tint`.
    tint: Color = color,
) {
    // Keyed on name, so the path is reparsed only when the icon changes, not when colour or size
    // does.
    val path = remember(name) { PathParser().parsePathString(name.d).toPath() }
    val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    Canvas(modifier = modifier.size(size)) {
        // The path is authored on a 24×24 viewBox; scale to the canvas edge.
        val s = this.size.width / 24f
        withTransform({
            scale(s, s, pivot = Offset.Zero)
            // Because this runs after the scale, the pivot (12,12) is the path's centre in 24-unit
            // space, so the flip stays within the canvas.
            if (name.mirrored && rtl) scale(-1f, 1f, pivot = Offset(12f, 12f))
        }) {
            // Filled icons ignore strokeWidth.
            if (name.filled) {
                drawPath(path, tint)
            } else {
                drawPath(
                    path,
                    tint,
                    style = Stroke(width = strokeWidth, cap = StrokeCap.Round, join = StrokeJoin.Round),
                )
            }
        }
    }
}

/** Parse an SVG path `d` string into a Compose [Path]. */
fun svgPath(d: String): Path = PathParser().parsePathString(d).toPath()
