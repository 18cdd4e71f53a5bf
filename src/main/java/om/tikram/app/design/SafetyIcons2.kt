/*
 * Turns each SafetyIcon into path strings on a 48-unit grid, then into a Compose ImageVector and a
 * composable that draws it. safetyGlyph draws a few icons itself and hands every other icon to
 * safetyGlyphA, throwing when that returns null. safetyImageVector adds paths in a fixed order
 * (strokes, fills, transformed parts, then an optional slash), so each later layer paints over the
 * earlier ones. SafetyPictogram caches the vector per icon and colours, and for Phone9999 only it
 * lays the emergency number over the image as text.
 */
package om.tikram.app.design

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import om.tikram.app.R

// Second batch of pictograms, drawn on the same 48-unit grid as the first batch.
// Icons not drawn here fall back to the first batch.
fun safetyGlyph(icon: SafetyIcon): SafetyGlyph = when (icon) {

    // The lid dome starts at y 28, where the pan's rim line is, so the lid sits directly on the
    // pan.
    SafetyIcon.PanLid -> SafetyGlyph(
        strokes = listOf(
            // pan body
            "M7 28h26v6a5 5 0 0 1-5 5H12a5 5 0 0 1-5-5z",
            "M33 31h9",                                // handle
            "M8 28c0-6.5 5.5-10 12-10s12 3.5 12 10",   // lid dome
            "M20 18v-4M16.5 14h7",                     // lid knob
        ),
    )

    // pan with a flame above it
    SafetyIcon.PanFire -> SafetyGlyph(
        strokes = listOf("M7 30h26v5a5 5 0 0 1-5 5H12a5 5 0 0 1-5-5z",
                "M33 33h9"),
        parts = listOf(
            GlyphPart(
                "M24 6C25 13 15 17 15 26a9 9 0 0 0 18 0c0-5-3-8-5-13-1 3-2.5 4.5-3.5 5C25 14 24.5 10 24 6z",
                4.0f,
                0.8f,
                1f,
                -1f,
            ),
        ),
    )

    // Reuses the PanFire flame path string; only the GlyphPart numbers differ, so the flame is
    // resized and moved rather than redrawn.
    SafetyIcon.SocketFire -> SafetyGlyph(
        strokes = listOf(rr(5f, 21f, 22f, 21f, 3f),
                "M16 26.5v4M10.5 36.5h4M17.5 36.5h4"),
        parts = listOf(
            GlyphPart(
                "M24 6C25 13 15 17 15 26a9 9 0 0 0 18 0c0-5-3-8-5-13-1 3-2.5 4.5-3.5 5C25 14 24.5 10 24 6z",
                5.2f,
                0.62f,
                16f,
                1f,
            ),
        ),
    )

    SafetyIcon.FuelFire -> SafetyGlyph(
        strokes = listOf(rr(5f, 17f, 20f, 25f, 3f),
                "M10 17v-4h10v4M9 30h12"),
        parts = listOf(
            GlyphPart(
                "M24 6C25 13 15 17 15 26a9 9 0 0 0 18 0c0-5-3-8-5-13-1 3-2.5 4.5-3.5 5C25 14 24.5 10 24 6z",
                5.2f,
                0.62f,
                17f,
                1f,
            ),
        ),
    )

    // Below the box, each "v7a3 3 0 0 0 6 0v-7" draws a U shape from y 29 down to y 39, giving two
    // rounded tabs.
    SafetyIcon.FireBlanket -> SafetyGlyph(
        strokes = listOf(rr(9f, 7f, 30f, 22f, 3f),
                "M9 18h30",
                "M15 29v7a3 3 0 0 0 6 0v-7M27 29v7a3 3 0 0 0 6 0v-7"),
    )

    // Card with two lines on it and a magnifier over it.
    SafetyIcon.LabelRead -> SafetyGlyph(
        strokes = listOf(rr(6f, 10f, 30f, 22f, 3f),
                "M12 18h18M12 24h11",
                circle(32f, 32f, 6.5f),
                "M36.8 36.8L43 43"),
    )

    // door frame, the opened door with its knob, and a curved arrow
    SafetyIcon.DoorClose -> SafetyGlyph(
        strokes = listOf("M8 42V6h24v8",
                "M8 42V6l14 5v31z",
                "M30 18c7 3 10 9 9 17M39 35l-4-1.8M39 35l1.6-4"),
        fills = listOf(circle(17f, 26f, 1.8f)),
    )

    else -> checkNotNull(safetyGlyphA(icon)) { "No safety glyph for $icon" }
}

/**
 * With the viewport and default size both at 48, one grid unit is one dp at default size.
 * autoMirror flips the drawing in right-to-left layouts for icons marked mirrored.
 */
fun safetyImageVector(icon: SafetyIcon, color: Color, slash: Color): ImageVector {
    val grid = 48f
    val glyph = safetyGlyph(icon)
    val paint = SolidColor(color)
    val builder = ImageVector.Builder(
        name = "safety_${icon.name}",
        defaultWidth = 48.dp,
        defaultHeight = 48.dp,
        viewportWidth = grid,
        viewportHeight = grid,
        autoMirror = icon.mirrored,
    )
    // Every plain stroke uses width 3.2 in grid units, so its thickness scales with the drawn
    // size.
    glyph.strokes.forEach { builder.stroke(it, paint, 3.2f) }
    glyph.fills.forEach { builder.addPath(pathData = addPathNodes(it), fill = paint) }
    glyph.parts.forEach { part ->
        // the group's matrix scales then translates every child
        builder.addGroup(
            scaleX = part.scale,
            scaleY = part.scale,
            translationX = part.tx,
            translationY = part.ty,
        )
        // This width is in the part's own units before the group scale, so the visible thickness
        // is strokeWidth times scale.
        builder.stroke(part.d, paint, part.strokeWidth)
        // Closes the group opened above; without it the next part would nest inside this one and
        // combine both transforms.
        builder.clearGroup()
    }
    // The slash goes last and is slightly wider, so it covers the glyph beneath it in its own
    // colour.
    if (glyph.slash) builder.stroke("M8 8l32 32", SolidColor(slash), 4.0f)
    return builder.build()
}

/**
 * Round caps and joins soften line ends and corners; no fill is set, so only the outline is drawn.
 */
private fun ImageVector.Builder.stroke(d: String, paint: SolidColor, width: Float) {
    addPath(
        pathData = addPathNodes(d),
        stroke = paint,
        strokeLineWidth = width,
        strokeLineCap = StrokeCap.Round,
        strokeLineJoin = StrokeJoin.Round,
    )
}

@Composable
fun SafetyPictogram(
    icon: SafetyIcon,
    color: Color,
    size: Dp,
    modifier: Modifier = Modifier,
    slash: Color = LocalTikramColors.current.error,
) {
    // size is not a key because the vector scales to any size; only icon and colours change the
    // paths.
    val vector = remember(icon, color, slash) {
        safetyImageVector(icon, color, slash)
    }

    // For example, a size of 96.dp gives 96 × 13 / 48 = 26.dp of text, converted to sp with the
    // current density and font scale.
    if (icon == SafetyIcon.Phone9999) {
        // this pictogram carries the emergency number as text; the digits are sized
        // 13 of the icon's 48 units so they scale with the icon
        val twoDigits = with(LocalDensity.current) {
            (size * 13f / 48f).toSp()
        }
        Box(modifier.size(size), contentAlignment = Alignment.TopStart) {
            // The image fills the whole box, and the text below draws on top of it.
            Image(
                imageVector = vector,
                contentDescription = null,
                modifier = Modifier.size(size),
            )
            // Bottom-centre alignment places the digits over the lower part of the icon, and
            // maxLines = 1 keeps them on one line.
            TikramText(
                stringResource(R.string.emergency_number_general),
                TextSpec("display", 800, twoDigits, twoDigits),
                Modifier.align(Alignment.BottomCenter),
                color = color,
                maxLines = 1,
            )
        }
    } else {
        // Every other icon is a single image at the requested size.
        Image(
            imageVector = vector,
            contentDescription = null,
            modifier = modifier.size(size),
        )
    }
}
