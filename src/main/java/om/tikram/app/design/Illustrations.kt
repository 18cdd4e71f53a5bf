/*
 * Draws the home-inspection illustrations with Compose Canvas, sizing every shape as a fraction of
 * the canvas so each drawing scales with its layout. Fills and lines come from the Home
 * illustration palette, and accents and text colours come from the current Tikram theme colours.
 * The ceiling view stores its measured pixel size in state so that pins overlaid as separate
 * composables, placed by fractional x and y, land on the matching spot of the drawing. Captions
 * and labels sit under each canvas as Tikram text.
 */
package om.tikram.app.design

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import om.tikram.app.design.TikramIllustration.Home

/**
 * The ceiling photo's illustration: gypsum with a damp stain, and the numbered [pins] where the
 * photo was marked. [framed] edges it; [measure] and [photoMeta] label its corners, and a
 * [caption] sits under it.
 */
@Composable
fun CeilingIllustration(
    modifier: Modifier = Modifier,
    height: Dp = 180.dp,
    caption: String? = null,
    pins: List<PhotoPin> = emptyList(),
    framed: Boolean = false,
    photoMeta: String? = null,
    measure: String? = null,
) {
    val c = LocalTikramColors.current
    val shape = RoundedCornerShape(TikramShapes.small)
    // Holds the Box's measured pixel size from onSizeChanged. It starts at Zero, so on the first
    // composition every pin sits at -11dp, -11dp until the size arrives and recomposes them.
    var box by remember { mutableStateOf(IntSize.Zero) }
    val density = LocalDensity.current
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Box(
            Modifier
                .fillMaxWidth()
                .height(height)
                .clip(shape)
                .then(if (framed) Modifier.border(1.dp, Home.gypsumLine, shape) else Modifier)
                .onSizeChanged { box = it }
                .semantics { if (photoMeta != null) contentDescription = photoMeta },
        ) {
            // The canvas gets the same height as the Box, so the gypsum fill covers the whole
            // clipped area.
            Canvas(Modifier.fillMaxWidth().height(height)) {
                drawRect(Home.gypsum)
                // Board seams.
                for (i in 1..2) {
                    // i = 1 and 2 put seams at one third and two thirds of the width, splitting
                    // the ceiling into three boards. For example, width 300 gives seams at x 100
                    // and 200.
                    val x = size.width * i / 3
                    drawLine(Home.gypsumLine, Offset(x, 0f), Offset(x, size.height), 2f)
                }
                // The wider edge oval is drawn first and the inset stain oval over it, so the edge
                // shows as a rim. The outer oval spans 0.38 to 0.68 of the width, the inner one
                // 0.40 to 0.66.
                drawOval(Home.stainEdge, Offset(size.width * 0.38f, size.height * 0.28f), Size(size.width * 0.3f, size.height * 0.42f))
                drawOval(Home.stain, Offset(size.width * 0.4f, size.height * 0.31f), Size(size.width * 0.26f, size.height * 0.36f))
            }
            // pin.x and pin.y are fractions of the box. Subtracting 11dp, half the 22dp marker,
            // centres the marker on that point. For example, width 300px at density 2 with pin.x
            // 0.5 gives 150px = 75dp, then an offset of 64dp.
            pins.forEach { pin ->
                val x = with(density) { (box.width * pin.x).toDp() } - 11.dp
                val y = with(density) { (box.height * pin.y).toDp() } - 11.dp
                Box(
                    Modifier
                        .offset(x, y)
                        .size(22.dp)
                        .clip(RoundedCornerShape(TikramShapes.full))
                        .then(Modifier.border(2.dp, c.card, RoundedCornerShape(TikramShapes.full))),
                    contentAlignment = Alignment.Center,
                ) {
                    Canvas(Modifier.size(22.dp)) { drawCircle(c.ember) }
                    NumText("${pin.n}", color = c.onTertiary, medium = true)
                }
            }
            // BottomEnd follows layout direction, so the measure pill moves to the bottom-left
            // corner in right-to-left layouts.
            if (measure != null) {
                Pill(measure, Modifier.align(Alignment.BottomEnd).padding(8.dp), kind = PillKind.Neutral, num = true)
            }
        }
        if (caption != null) TikramText(caption, TikramType.bodySmall, color = c.ink2)
    }
}

/** A metal nameplate [step] tall with its rating lines, and the [caption] under it. */
@Composable
fun NameplateIllustration(step: Dp, caption: String, modifier: Modifier = Modifier) {
    val c = LocalTikramColors.current
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Canvas(Modifier.fillMaxWidth().height(step)) {
            val r = CornerRadius(8.dp.toPx())
            drawRoundRect(Home.metalDark, cornerRadius = r)
            // The plate is inset 3px inside the dark rounded rect, which leaves a 3px dark rim
            // around it.
            drawRoundRect(Home.metal, Offset(3f, 3f), Size(size.width - 6f, size.height - 6f), r)
            // Five text lines, the first one wider, as a plate's maker line.
            for (i in 0 until 5) {
                // Lines fall at 0.2, 0.35, 0.5, 0.65 and 0.8 of the height. All start at 15% of
                // the width and end at 85% for the first line, 65% for the rest.
                val y = size.height * (0.2f + i * 0.15f)
                val end = if (i == 0) 0.85f else 0.65f
                drawLine(Home.metalDark, Offset(size.width * 0.15f, y), Offset(size.width * end, y), 4f)
            }
        }
        TikramText(caption, TikramType.bodySmall, color = c.ink2, textAlign = TextAlign.Center)
    }
}

/** A water meter's dial, read out as [contentDescription]. */
@Composable
fun WaterMeterIllustration(contentDescription: String, modifier: Modifier = Modifier, size: Dp = 120.dp) {
    Canvas(modifier.size(size).semantics { this.contentDescription = contentDescription }) {
        // The radius is half the smaller side, so the dial stays round even when the canvas is not
        // square. Circles at 100%, 92% and 78% of it leave two visible rings.
        val r = this.size.minDimension / 2
        drawCircle(Home.metalDark, r)
        drawCircle(Home.metal, r * 0.92f)
        drawCircle(Home.breakerPanel, r * 0.78f)
        // The counter window and the flow needle.
        drawRect(Home.metalDark, Offset(center.x - r * 0.4f, center.y - r * 0.45f), Size(r * 0.8f, r * 0.22f))
        // The needle runs from the centre to 0.5r right and 0.3r down, with a stroke width of
        // 0.08r. The small circle drawn next is its hub.
        drawLine(Home.water, center, Offset(center.x + r * 0.5f, center.y + r * 0.3f), r * 0.08f)
        drawCircle(Home.water, r * 0.1f)
    }
}

/**
 * A breaker board of [illustrationCount] breakers with breaker [circuit] (counted from 1)
 * highlighted and named by [label]. It reads out as [illustrationDescription], else the label.
 */
@Composable
fun BreakerBoardIllustration(
    circuit: Int,
    label: String,
    modifier: Modifier = Modifier,
    illustrationCount: Int = 12,
    illustrationDescription: String? = null,
) {
    val c = LocalTikramColors.current
    // Clamping to at least one keeps the slot width below from being divided by zero or by a
    // negative count.
    val count = illustrationCount.coerceAtLeast(1)
    // Merged semantics make the board and its label one accessibility node that reads the
    // description.
    Column(
        modifier
            .fillMaxWidth()
            .semantics(mergeDescendants = true) { contentDescription = illustrationDescription ?: label },
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Canvas(Modifier.fillMaxWidth().height(96.dp)) {
            val pad = 8.dp.toPx()
            drawRoundRect(Home.metalDark, cornerRadius = CornerRadius(pad))
            drawRoundRect(Home.breakerPanel, Offset(3f, 3f), Size(size.width - 6f, size.height - 6f), CornerRadius(pad))
            // Each breaker gets an equal share of the width inside the padding. For example, 400px
            // wide with 16px pad and 12 breakers gives slots of 368 / 12 ≈ 30.7px.
            val slot = (size.width - 2 * pad) / count
            for (i in 0 until count) {
                // circuit counts from 1 while i counts from 0. A circuit outside 1..count
                // highlights no breaker.
                val on = i + 1 == circuit
                // The body takes the middle 70% of its slot, leaving 15% of the slot on each side.
                val left = pad + i * slot + slot * 0.15f
                val body = Size(slot * 0.7f, size.height - 2 * pad)
                drawRoundRect(if (on) Home.breakerHighlight else Home.metal, Offset(left, pad), body, CornerRadius(4f))
                // The switch lever, up for on.
                drawRect(Home.breakerOn, Offset(left + body.width * 0.25f, pad + body.height * 0.2f), Size(body.width * 0.5f, body.height * 0.25f))
                // The highlighted breaker also gets a 3px ember outline, drawn after its lever so
                // it lies on top.
                if (on) drawRoundRect(c.ember, Offset(left, pad), body, CornerRadius(4f), style = Stroke(3f))
            }
        }
        TikramText(label, TikramType.labelLarge, color = c.ink)
    }
}
