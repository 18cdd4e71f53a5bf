/*
 * Renders two small row widgets: a price line with an optional earnings note, and a countdown ring
 * beside a time label. LeadPriceEarnFlow builds one spoken description from both strings and lays
 * out each present string as its own styled text in a wrapping row. CountdownRing draws a track
 * circle and a clamped progress arc, and the urgent flag switches both the arc and label colors.
 */
package om.tikram.app.feature.roles

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.ranges.coerceIn
import om.tikram.app.design.LocalTikramColors
import om.tikram.app.design.TikramRichText
import om.tikram.app.design.TikramText
import om.tikram.app.design.TikramType
import om.tikram.app.design.emberText
import om.tikram.app.design.ink

/** A clean price with earnings as a small secondary block; wraps naturally if long. */
@Composable
internal fun LeadPriceEarnFlow(price: String?, earn: String?, modifier: Modifier = Modifier) {
    val colors = LocalTikramColors.current
    // Joins only the non-null parts, so price "OMR 5" and earn "OMR 1" give "OMR 5 · OMR 1", and a
    // missing price gives "· OMR 1".
    val fullCopy = listOfNotNull(price, earn?.let { "· $it" }).joinToString(" ")
    // Merging descendants under this description makes accessibility services read price and
    // earnings as one item.
    FlowRow(
        modifier = modifier.fillMaxWidth().semantics(mergeDescendants = true) { contentDescription = fullCopy },
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // Each part is skipped when null, so the row holds zero, one or two texts.
        price?.let {
            TikramRichText(
                buildAnnotatedString {
                    withStyle(SpanStyle(fontWeight = FontWeight.SemiBold)) { append(keepOmrAmountTogether(it)) }
                },
                TikramType.bodyMedium,
                color = colors.ink,
            )
        }
        earn?.let {
            TikramRichText(
                buildAnnotatedString {
                    withStyle(
                        SpanStyle(color = colors.success, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold),
                    ) { append("· ${keepOmrAmountTogether(it)}") }
                },
                TikramType.bodyMedium,
            )
        }
    }
}

/**
 * A non-breaking space keeps "OMR" on the same line as its amount when the row or text wraps; only
 * "OMR" followed by one ordinary space is matched.
 */
private fun keepOmrAmountTogether(text: String): String =
    text.replace("OMR ", "OMR\u00A0")

/** Small urgency ring + remaining time; the arc uses the ember color when urgent, and an
 *  optional description replaces the row's semantics. */
@Composable
fun CountdownRing(label: String, fraction: Float, urgent: Boolean, modifier: Modifier = Modifier, description: String? = null) {
    val colors = LocalTikramColors.current
    val arcColor = if (urgent) colors.ember else colors.primary
    val trackColor = colors.chip
    // With a description, clearAndSetSemantics drops the label's own semantics, so only the
    // description is announced.
    Row(
        modifier = if (description != null) modifier.clearAndSetSemantics { contentDescription = description } else modifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Canvas(modifier = Modifier.size(28.dp)) {
            val stroke = 3.dp.toPx()
            // A 12dp radius plus half the 3dp stroke reaches 13.5dp, inside the 14dp half-width of
            // the canvas, so the ring is not clipped.
            val radius = 12.dp.toPx()
            val topLeft = Offset(center.x - radius, center.y - radius)
            val arcSize = Size(radius * 2, radius * 2)
            drawCircle(color = trackColor, radius = radius, style = Stroke(width = stroke))
            // For example, 0.25 sweeps 90 degrees clockwise from twelve o'clock, 1.5 draws a full
            // circle, and zero or less leaves only the track.
            val sweep = 360f * fraction.coerceIn(0f, 1f)
            if (sweep > 0f) {
                drawArc(
                    color = arcColor, startAngle = -90f, sweepAngle = sweep, useCenter = false,
                    topLeft = topLeft, size = arcSize, style = Stroke(width = stroke, cap = StrokeCap.Round),
                )
            }
        }
        TikramText(ltr(label), TikramType.numSmall, color = if (urgent) colors.emberText else colors.ink, maxLines = 1)
    }
}
