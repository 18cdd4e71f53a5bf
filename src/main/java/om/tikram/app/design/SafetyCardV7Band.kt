/*
 * Renders the ember safety band header in Jetpack Compose, along with the text helpers it uses.
 * SafetyBandV7 builds a Column whose modifier chain draws a diagonal gradient behind everything,
 * pads below the status bar and sets semantics. Inside, it lays out either a compact row (back
 * plus headline, with optional subtext) or a full layout (back, eyebrow and pictogram ring, then
 * headline and subtext). The caller is expected to compute the compact flag with safetyBandCompact
 * from screen height and font scale. highlightEmergencyNumber and dpSpec are standalone helpers
 * that produce styled text and a font-scale-independent text spec.
 */
package om.tikram.app.design

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import om.tikram.app.R

// How far the band gradient is drawn past the band's bottom edge.
private val SafetyBandOverlap = 1.dp

/**
 * Display text spec sized in dp, so the rendered size ignores the user's font scale.
 */
@Composable
fun dpSpec(size: Dp, weight: Int): TextSpec {
    // Converting through the current Density undoes the user's font scale. Text set at this sp
    // therefore renders at the requested dp size; with a linear scale of 1.5, 20dp becomes about
    // 13.3sp, which scales back to 20dp.
    val sp = with(LocalDensity.current) { size.toSp() }
    return TextSpec("display", weight, sp, sp)
}

// ══════════════════════════════════════════════════════════════════
//  highlightEmergencyNumber
// ══════════════════════════════════════════════════════════════════

/**
 * [ember] color + bold weight on every literal occurrence of [number].
 */
fun highlightEmergencyNumber(
    text: String,
    number: String,
    ember: Color,
): AnnotatedString = buildAnnotatedString {
    // The whole text is appended before any styling, so the indices found by indexOf map directly
    // onto the annotated string.
    append(text)
    // Without this guard an empty number would loop forever: indexOf("", start) returns start, and
    // adding a length of zero never advances the search.
    if (number.isEmpty()) return@buildAnnotatedString
    var start = 0
    while (true) {
        // Each search resumes after the previous match. For "call 112 or 112" the matches are at 5
        // and 12, then indexOf returns -1 and the loop ends.
        val idx = text.indexOf(number, start)
        if (idx < 0) break
        addStyle(
            SpanStyle(color = ember, fontWeight = FontWeight.Bold, fontFamily = Rubik),
            idx,
            idx + number.length,
        )
        // Skipping the whole match means matches never overlap. For example, "1111" searched for
        // "11" is styled at 0..2 and 2..4 only.
        start = idx + number.length
    }
}

// ══════════════════════════════════════════════════════════════════
//  SafetyBandV7
//
//  Ember gradient band below the status bar. Two modes:
//    • compact=false — full row: back + eyebrow + pictogram ring, then
//      headline and subtext.
//    • compact=true  — small screen / large font: eyebrow hidden,
//      back + headline on one row, reduced padding.
// ══════════════════════════════════════════════════════════════════

@Composable
fun SafetyBandV7(
    icon: SafetyIcon,
    headline: String,
    sub: String,
    onBack: (() -> Unit)?,
    backLabel: String,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
    /** Tightest collapse: headline only, no subtext. */
    collapsed: Boolean = false,
    /**
     * Off-screen measurement only: clears semantics and renders an inert
     * placeholder instead of the back button.
     */
    measurementOnly: Boolean = false,
) {
    // The eyebrow is resolved on every call, even though only the full layout displays it.
    val eyebrow = stringResource(R.string.sv7_eyebrow)

    // Keeps the band content below the status bar.
    val statusInset = statusBarInset()

    // Diagonal ember gradient, drawn SafetyBandOverlap past the bottom edge.
    var bg = modifier
        .fillMaxWidth()
        .drawBehind {
            // SafetyBandOverlap is positive, so h is one dp more than the band height. At density
            // 3 that is 3px more, and the rect extends past the bottom edge.
            val h = size.height + SafetyBandOverlap.toPx()
            // The gradient ends at 36% of the width and the extended height, giving a steep
            // diagonal. A 400×600px draw area ends the gradient at (144, 600).
            drawRect(
                brush = Brush.linearGradient(
                    colors = listOf(SafetyV7Colors.ember, SafetyV7Colors.emberDeep),
                    start = Offset.Zero,
                    end = Offset(size.width * 0.36f, h),
                ),
                size = Size(size.width, h),
            )
        }
        .padding(top = statusInset)
        // Non-compact bands keep a minimum height.
        .then(
            if (compact) Modifier
            else Modifier.heightIn(min = 168.dp),
        )
        .padding(
            start = 20.dp,
            top = if (compact) 8.dp else 20.dp,
            end = 20.dp,
            bottom = if (compact) 12.dp else 16.dp,
        )
        .then(
            if (measurementOnly) {
                // Clearing semantics on this node also drops its children's semantics, so the
                // off-screen measuring copy exposes nothing to accessibility services.
                Modifier.clearAndSetSemantics { }
            } else {
                // Headline, eyebrow and subtext are merged into one heading node. The clickable
                // back button keeps its own node, because clickable merges its own descendants.
                Modifier.semantics(mergeDescendants = true) { heading() }
            },
        )

    // The caller's modifier comes first in bg, so its size and placement constraints wrap the
    // gradient, padding and semantics.
    androidx.compose.foundation.layout.Column(
        modifier = bg,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        if (compact) {
            // Compact: back + headline (+ short subtext) only — no eyebrow.
            androidx.compose.foundation.layout.Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (onBack != null) {
                    // The placeholder keeps the back button's 44dp footprint and its 28dp inner
                    // size. This keeps the measured width of the headline equal to the real band,
                    // without adding a click target or a label.
                    if (measurementOnly) {
                        Box(
                            modifier = Modifier.size(44.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            Spacer(modifier = Modifier.size(28.dp))
                        }
                    } else {
                        // Clipping to a circle before clickable keeps the press ripple round. The
                        // content description is the only spoken text for the icon.
                        Box(
                            modifier = Modifier
                                .size(44.dp)
                                .clip(CircleShape)
                                .clickable(role = androidx.compose.ui.semantics.Role.Button) { onBack() }
                                .semantics { contentDescription = backLabel },
                            contentAlignment = Alignment.Center,
                        ) {
                            SafetyPictogram(icon = SafetyIcon.ArrowBack, color = Color.White, size = 28.dp)
                        }
                    }
                    // This gap exists only when a back control is present, so without one the
                    // headline starts flush at the start padding.
                    Spacer(Modifier.width(4.dp))
                }
                // weight(1f) gives the headline all the width left after the back control.
                // Collapsed bands switch to the smaller collapsed spec, capped at three lines.
                FitText(
                    text = headline,
                    spec = if (collapsed) SafetyV7Type.headlineCollapsed else SafetyV7Type.headlineCompact,
                    modifier = Modifier.weight(1f),
                    color = Color.White,
                    maxLines = 3,
                )
            }
            // In collapsed mode the subtext is omitted entirely, so only the header row remains.
            if (!collapsed) {
                FitText(
                    text = sub,
                    spec = SafetyV7Type.sub,
                    modifier = Modifier.padding(top = 4.dp),
                    color = Color.White.copy(alpha = 0.92f),
                )
            }
        } else {
            // Full: row with back + eyebrow on the left, pictogram ring on the right.
            androidx.compose.foundation.layout.Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (onBack != null) {
                    // This uses the same inert placeholder as the compact branch, so measurement
                    // and real rendering share one width.
                    if (measurementOnly) {
                        Box(
                            modifier = Modifier.size(44.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            Spacer(modifier = Modifier.size(28.dp))
                        }
                    } else {
                        Box(
                            modifier = Modifier
                                .size(44.dp)
                                .clip(CircleShape)
                                .clickable(role = androidx.compose.ui.semantics.Role.Button) { onBack() }
                                .semantics { contentDescription = backLabel },
                            contentAlignment = Alignment.Center,
                        ) {
                            SafetyPictogram(icon = SafetyIcon.ArrowBack, color = Color.White, size = 28.dp)
                        }
                    }
                    Spacer(Modifier.width(4.dp))
                }
            // The eyebrow fills the space between the back control and the ring, and the 12dp
            // spacer separates it from the ring.
            FitText(
                text = eyebrow,
                spec = SafetyV7Type.eyebrow,
                modifier = Modifier.weight(1f),
                color = Color.White.copy(alpha = 0.92f),
            )
            Spacer(Modifier.width(12.dp))
            // The 56dp circle is translucent white so the ember gradient shows through behind the
            // 34dp pictogram.
            Box(
                modifier = Modifier
                    .size(56.dp)
                    .background(Color.White.copy(alpha = 0.18f), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                SafetyPictogram(icon = icon, color = Color.White, size = 34.dp)
            }
            }
            // The headline sits below the row with no weight, so it spans the full padded width of
            // the column.
            FitText(
                text = headline,
                spec = SafetyV7Type.headline,
                modifier = Modifier.padding(top = 12.dp),
                color = Color.White,
            )
            // The subtext always appears in the full layout; the collapsed flag has no effect
            // outside compact mode.
            FitText(
                text = sub,
                spec = SafetyV7Type.sub,
                modifier = Modifier.padding(top = 6.dp),
                color = Color.White.copy(alpha = 0.92f),
            )
        }
    }
}

/** Compact band for short screens or large font scale. */
fun safetyBandCompact(screenHeightDp: Int, fontScale: Float): Boolean =
    screenHeightDp < 700 || fontScale >= 1.3f
