/*
 * Renders a list of hypotheses as rows of icon, label, animated bar and value, and supplies the
 * text-fitting routines that keep those labels readable in narrow space. HypothesisMeter lays out
 * one HypothesisRow per item. Each row animates its bar fill, dims and fades back in when its
 * content changes, and shows either a percentage or a likelihood word in its value column. Row
 * labels go through MeterTitleWordFit, which calls meterTitleFit to shrink single over-wide words
 * or cut the title after a whole word with an ellipsis; tapping the label opens a bottom sheet
 * where meterSheetTitleFit shrinks words but never cuts. MeterTitle scales a whole text uniformly,
 * and MeterTrack draws the bar, the unsure stripes and the earlier-value marker on a Canvas, with
 * test tags built from row index and compact flag.
 */
package om.tikram.app.design

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.Hyphens
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import om.tikram.app.R

/**
 * Probability meter: one row per hypothesis (trade icon, label, colored bar and a value that
 * is either the percentage or a likelihood word). `unsure` adds a diagonal-stripe pattern over
 * the fill; a previous percentage (`was`) is drawn as a translucent marker on the bar.
 */
fun hypothesisPercentVisible(pct: Int): Boolean = pct > 0

/**
 * Only the first item gets lead = true, which gives its label a heavier font weight. The index is
 * passed down so each row's test tags differ, e.g. the third row's label tag ends in "-2-full" or
 * "-2-compact".
 */
@Composable
fun HypothesisMeter(
    items: List<Hypothesis>,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
    unsure: Boolean = false,
    animate: Boolean = true,
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(if (compact) 8.dp else 10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        items.forEachIndexed { index, hypothesis ->
            HypothesisRow(
                item = hypothesis,
                index = index,
                lead = index == 0,
                compact = compact,
                unsure = unsure,
                animate = animate,
            )
        }
    }
}

/**
 * Builds one row: an icon box, a weighted column holding label and bar, and a value column placed
 * either at the row's end or between label and bar, depending on font scale.
 */
@Composable
private fun HypothesisRow(
    item: Hypothesis,
    index: Int,
    lead: Boolean,
    compact: Boolean,
    unsure: Boolean,
    animate: Boolean,
) {
    val colors = LocalTikramColors.current
    // The category's container, text and accent colors are used for the icon background, the icon
    // and value text, and the bar fill respectively.
    val trade = colors.categoryColors(item.category)
    // Keyed on the label, so if the row is recomposed with a different label the sheet-open flag
    // starts again as closed.
    var titleSheetVisible by remember(item.label) { mutableStateOf(false) }

    // Inspection mode is set in tooling previews; both the bar animation and the content pulse are
    // skipped there.
    val inspecting = LocalInspectionMode.current

    // The bar width animates, unless animation is off or the row is rendered in inspection
    // mode; then the fill lands at its final value at once.
    val pct = item.pct / 100f
    // Percentages map to 0..1, e.g. 37 becomes 0.37. MeterTrack clamps the value, so anything
    // above 100 fills at most the whole bar.
    val fill by animateFloatAsState(
        targetValue = pct,
        animationSpec = tween(
            durationMillis = if (animate && !inspecting) 600 else 0,
            easing = TikramMotion.Easing.standard,
        ),
        label = "meter",
    )

    // When a row that has already been shown changes its content (label, percentage or
    // likelihood), it briefly dims and fades back in. A row seen for the first time stays
    // fully opaque.
    var seen by remember { mutableStateOf<String?>(null) }
    // Opacity multiplier applied to the entire row through alpha; it starts at 1 so a newly
    // composed row is opaque.
    val pulse = remember { Animatable(1f) }
    // The NUL separators keep adjacent fields from running together: without them, label "a" at
    // 12% and label "a1" at 2% would give the same key.
    val signature = "${item.label}\u0000${item.pct}\u0000${item.likelihood}"
    // Relaunches whenever the signature or either flag changes; seen keeps the last signature
    // handled so a real content change can be told apart from the first run.
    LaunchedEffect(signature, inspecting, animate) {
        // With animation off the row records the signature and stays opaque, so turning animation
        // back on later does not pulse for content that arrived meanwhile.
        if (inspecting || !animate) {
            seen = signature
            pulse.snapTo(1f)
            return@LaunchedEffect
        }
        // seen is null only on the first run, so the dim happens only for a genuine change, e.g.
        // pct 40 to 55 snaps alpha to 0.45 and then animates back to 1 over 220 ms.
        if (seen != null && seen != signature) {
            seen = signature
            pulse.snapTo(0.45f)
        } else {
            // Also reached on a relaunch with an unchanged signature, e.g. when animate flips from
            // false to true, which must not cause a pulse.
            seen = signature
            pulse.snapTo(1f)
            return@LaunchedEffect
        }
        // If a new signature arrives mid-fade, the effect is relaunched and the pulse snaps to
        // 0.45 again before fading back.
        pulse.animateTo(
            targetValue = 1f,
            animationSpec = tween(
                durationMillis = 220,
                easing = TikramMotion.Easing.standard,
            ),
        )
    }

    val wasPct = item.was
    // Formatted only when an earlier percentage exists. It appears under the percentage and in the
    // row description, but neither place uses it when a likelihood word replaces the percentage.
    val wasText = wasPct?.let { stringResource(R.string.mf_meter_was, it) }
    // "medium" and "low" share one word and "high" has its own; any other value leaves the numeric
    // percentage in place.
    val likelihoodText = when (item.likelihood) {
        "medium", "low" -> stringResource(R.string.aku_possible)
        "high" -> stringResource(R.string.akx_likely)
        else -> null
    }
    // The ghost marker on the bar depends on this flag, so an earlier value is only drawn when the
    // percentage itself is shown.
    val percentIsVisible = likelihoodText == null
    // Merged semantics replace the children's text for screen readers with this string, e.g.
    // "<label>, 40%, <was text>" when an earlier value exists.
    val rowDescription = when {
        likelihoodText != null -> "${item.label}, $likelihoodText"
        wasText != null -> "${item.label}, ${item.pct}%, $wasText"
        else -> "${item.label}, ${item.pct}%"
    }

    val iconBox = if (compact) 28.dp else 36.dp

    // At a large font scale a likelihood word is stacked below the label instead of beside it.
    val stackValueBelow = likelihoodText != null && LocalDensity.current.fontScale >= HypothesisStackFontScale

    // Kept as a lambda so the same value content can be placed inside the label column or as the
    // row's trailing cell; exactly one of the two call sites runs, chosen by stackValueBelow.
    val valueColumn: @Composable () -> Unit = {
        // Side by side the value column reserves a minimum width; stacked it takes the full row.
        val valueModifier = (
            if (stackValueBelow) {
                Modifier.fillMaxWidth()
            } else {
                // A likelihood word reserves the widest cell (72 dp) because it is text rather
                // than a short number; percentages reserve 56 dp, or 44 dp in compact rows.
                Modifier.widthIn(
                    min = when {
                        likelihoodText != null -> HypothesisLikelihoodMinWidth
                        compact -> HypothesisValueMinWidthCompact
                        else -> HypothesisValueMinWidth
                    },
                )
            }
            ).testTag(hypothesisValueTag(index, compact))
        Column(
            modifier = valueModifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.End,
        ) {
            if (likelihoodText != null) {
                // MeterTitle shrinks the word as a whole until no word splits, which keeps it on
                // its line in the narrow side-by-side cell.
                MeterTitle(
                    text = likelihoodText.bidiIsolate(),
                    spec = TikramType.labelLarge,
                    modifier = Modifier.testTag(hypothesisLikelihoodTag(index, compact)),
                    color = trade.text,
                    weight = FontWeight.Bold,
                    textAlign = TextAlign.End,
                )
            } else {
                // Percentages are bidi-isolated and stay on one line.
                val pctText = "${item.pct}%".bidiIsolate()
                val pctSpec = if (compact) TikramType.titleLarge else TikramType.pctLarge
                TikramText(text = pctText, spec = pctSpec, color = trade.text, textAlign = TextAlign.End, maxLines = 1, weight = FontWeight.Bold)
                // The earlier value sits under the percentage in lighter ink, also on a single
                // line.
                if (wasText != null) {
                    TikramText(text = wasText, spec = TikramType.labelSmall, color = colors.ink3, textAlign = TextAlign.End, maxLines = 1)
                }
            }
        }
    }

    // The pulse alpha dims everything in the row, icon and bar included; mergeDescendants makes
    // the row a single accessibility node announcing rowDescription.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .alpha(pulse.value)
            .semantics(mergeDescendants = true) { contentDescription = rowDescription },
        horizontalArrangement = Arrangement.spacedBy(if (compact) 8.dp else 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon box is square, 28 dp compact or 36 dp full, with a corner radius scaled to
        // match.
        Box(
            modifier = Modifier
                .size(iconBox)
                .testTag(hypothesisIconTag(index, compact))
                .background(trade.container, RoundedCornerShape(if (compact) 9.dp else 12.dp)),
            contentAlignment = Alignment.Center,
        ) {
            TikramIcon(tradeIcon(item.category), tint = trade.text, size = if (compact) 16.dp else 20.dp)
        }
        // weight(1f) gives label and bar all width left by the icon box and the trailing value
        // cell, and that width is what the label fitting measures against.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            val labelSpec = if (compact) TikramType.bodySmall else TikramType.labelLarge
            // The lead row's label is SemiBold, all others Medium.
            val labelWeight = if (lead) FontWeight.SemiBold else FontWeight.Medium
            // Tapping the label opens the details sheet, because in the row the label may be shown
            // shrunk or cut with an ellipsis.
            MeterTitleWordFit(
                text = item.label,
                spec = labelSpec,
                modifier = Modifier.testTag(hypothesisLabelTag(index, compact)),
                color = colors.ink,
                weight = labelWeight,
                onClick = { titleSheetVisible = true },
            )
            if (stackValueBelow) {
                // Stacked layout: the value sits under the label, above the bar.
                valueColumn()
            }
            // ghost converts the earlier percentage to 0..1 the same way as fill, e.g. was = 25
            // gives 0.25; it is null whenever a likelihood word is shown.
            MeterTrack(
                fill = fill,
                ghost = if (percentIsVisible) wasPct?.let { it / 100f } else null,
                color = trade.accent,
                modifier = Modifier.testTag(hypothesisTrackTag(index, compact)),
                height = if (compact) TikramSizes.meterTrackCompact else TikramSizes.meterTrack,
                unsure = unsure,
            )
        }
        if (!stackValueBelow) {
            valueColumn()
        }
    }
    // The sheet is composed only while the flag is set; its onDismiss clears the flag, which
    // removes it from composition.
    if (titleSheetVisible) {
        HypothesisTitleDetailsSheet(
            title = item.label,
            onDismiss = { titleSheetVisible = false },
            tag = hypothesisTitleSheetTag(index),
        )
    }
}

/**
 * Bottom sheet with the complete hypothesis label, opened by tapping the label in a row.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HypothesisTitleDetailsSheet(
    title: String,
    onDismiss: () -> Unit,
    tag: String = "hypothesis-title-sheet",
) {
    ModalBottomSheet(onDismissRequest = onDismiss) {
        HypothesisTitleDetailsContent(title = title, tag = tag)
    }
}

/**
 * Sheet body kept apart from ModalBottomSheet so it can be composed on its own; the vertical
 * scroll lets a long title exceed the visible height.
 */
@Composable
fun HypothesisTitleDetailsContent(
    title: String,
    tag: String = "hypothesis-title-sheet",
) {
    val colors = LocalTikramColors.current
    Column(
        Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The 24 dp horizontal padding on each side reduces the width MeterTitleFullSheetFit fits
        // against by 48 dp.
        MeterTitleFullSheetFit(
            text = title,
            spec = TikramType.bodySmall,
            modifier = Modifier.fillMaxWidth().testTag(tag),
            color = colors.ink,
            weight = FontWeight.Normal,
        )
    }
}

/**
 * Title that shrinks in 0.05 steps until no word is split across lines and nothing overflows,
 * down to [minWordScale]. If it still does not fit and the width is known, it keeps shrinking
 * by a factor of 0.8 per step, at most 32 times, towards a size of 0.01 sp. Letter-spacing
 * shrinks proportionally only below the floor.
 */
@Composable
fun MeterTitle(
    text: String,
    spec: TextSpec,
    modifier: Modifier,
    color: Color,
    weight: FontWeight,
    textAlign: TextAlign = TextAlign.Unspecified,
) {
    val measurer = rememberTextMeasurer()
    val inheritedStyle = LocalTextStyle.current
    // BoxWithConstraints exposes the incoming max width, which every measurement pass below uses
    // as its wrapping width.
    BoxWithConstraints {
        val floorScale = minWordScale(spec.size)

        // First pass: coarse steps down to the floor.
        var scale = 1f
        var result = meterTitleMeasure(measurer, text, scale, this, inheritedStyle, spec, weight, textAlign, floorScale)
        // Each step lowers scale by 0.05 and re-measures, e.g. 1.0, 0.95, 0.90; the last step is
        // clamped so the loop ends exactly at floorScale if the text still needs fitting there.
        while (scale > floorScale && meterTitleNeedsFit(result, text)) {
            scale = (scale - 0.05f).coerceAtLeast(floorScale)
            result = meterTitleMeasure(measurer, text, scale, this, inheritedStyle, spec, weight, textAlign, floorScale)
        }

        // Second pass: below the floor, only while the available width is known.
        val minimumScale = (0.01f / spec.size.value).coerceAtMost(floorScale)
        // Skipped when the width is 0, in which case the floor result is used as it is.
        if (constraints.maxWidth > 0 && meterTitleNeedsFit(result, text)) {
            // return@repeat only skips the rest of one iteration; once the text fits or the
            // minimum is reached, the remaining iterations do nothing.
            repeat(32) {
                if (!meterTitleNeedsFit(result, text) || scale <= minimumScale) return@repeat
                // Geometric shrink, e.g. from 0.6 the next scales are 0.48 and 0.384, clamped at
                // minimumScale, the scale giving a 0.01 sp font (0.01 / 16 for a 16 sp spec).
                scale = (scale * 0.8f).coerceAtLeast(minimumScale)
                result = meterTitleMeasure(measurer, text, scale, this, inheritedStyle, spec, weight, textAlign, floorScale)
            }
        }

        // Font size and line height follow the final scale; tracking uses the same function as
        // measuring, so the drawn text gets the letter-spacing it was fitted with.
        val fitted = TextSpec(
            family = spec.family,
            weight = spec.weight,
            size = spec.size * scale,
            lineHeight = spec.lineHeight * scale,
            trackingLatin = meterTitleTrackingAt(spec = spec, floorScale = floorScale, scale = scale),
        )

        TikramText(
            text = text,
            spec = fitted,
            modifier = modifier,
            color = color,
            textAlign = textAlign,
            weight = weight,
            shrinkTo = fitted.size,
        )
    }
}

/**
 * At or above the floor the tracking stays at full value; below it, it scales by scale /
 * floorScale, e.g. floor 0.8 and scale 0.4 halve it.
 */
private fun meterTitleTrackingAt(
    spec: TextSpec,
    floorScale: Float,
    scale: Float,
): Float = spec.trackingLatin * (if (scale < floorScale) scale / floorScale else 1f)

private fun meterTitleStyleAt(
    inherited: TextStyle,
    spec: TextSpec,
    text: String,
    weight: FontWeight,
    textAlign: TextAlign,
    floorScale: Float,
    scale: Float,
): TextStyle {
    val fontFamily = fontFamilyFor(spec.family)
    // Arabic text, as judged by isArabic over the whole string, gets zero letter-spacing at every
    // scale.
    val tracking = if (isArabic(text)) {
        0f
    } else {
        meterTitleTrackingAt(spec = spec, floorScale = floorScale, scale = scale)
    }
    val m3 = TextStyle(
        fontWeight = weight,
        fontFamily = fontFamily,
        fontSize = spec.size * scale,
        letterSpacing = tracking.sp,
        textAlign = textAlign,
        lineHeight = spec.lineHeight * scale,
        lineBreak = getUnbrokenLineBreak(),
        hyphens = Hyphens.None,
    )
    // Fields set here take precedence, and any inherited attributes they leave unset are kept.
    return inherited.merge(m3)
}

/**
 * maxLines is unlimited so wrapping shows up as extra lines; only the width is bounded, so a split
 * word or overflow is what drives further shrinking.
 */
private fun meterTitleMeasure(
    measurer: TextMeasurer,
    text: String,
    scale: Float,
    scope: BoxWithConstraintsScope,
    inherited: TextStyle,
    spec: TextSpec,
    weight: FontWeight,
    textAlign: TextAlign,
    floorScale: Float,
) = measurer.measure(
    text = text,
    style = meterTitleStyleAt(inherited, spec, text, weight, textAlign, floorScale, scale),
    maxLines = Int.MAX_VALUE,
    constraints = Constraints(maxWidth = scope.constraints.maxWidth),
)

/**
 * Fitting continues while labelBreaksAWord reports a split word or the layout overflows.
 */
private fun meterTitleNeedsFit(
    result: TextLayoutResult,
    text: String,
) = labelBreaksAWord(result, text) || result.hasVisualOverflow

/**
 * Result of fitting a title: the text to show (possibly cut after a whole word and followed by
 * an ellipsis), where it was cut, the font scale of each individually shrunk word keyed by its
 * start index, and whether the title had to be clipped without an ellipsis.
 */
data class MeterTitleFit(
    val visible: androidx.compose.ui.text.AnnotatedString,
    val visibleEnd: Int?,
    val scaleByStart: Map<Int, Float>,
    val clipped: Boolean,
)

/**
 * Half-open range [start, end) of one word within the title string.
 */
private data class MeterTitleWord(val start: Int, val end: Int)

/**
 * Splits on runs of whitespace, so leading, trailing or repeated spaces yield no empty words, e.g.
 * "  ab cd" gives [2,4) and [5,7).
 */
private fun meterTitleWords(text: String): List<MeterTitleWord> {
    val words = mutableListOf<MeterTitleWord>()
    var start = -1
    text.forEachIndexed { index, char ->
        if (char.isWhitespace()) {
            if (start >= 0) {
                words += MeterTitleWord(start, index)
                start = -1
            }
        } else if (start < 0) {
            start = index
        }
    }
    /**
     * Closes a word that runs to the end of the string.
     */
    if (start >= 0) words += MeterTitleWord(start, text.length)
    return words
}

/** Width of [value] on one line at [scale], or [Int.MAX_VALUE] if it does not fit in one line. */
private fun measuredTitleWidth(
    measurer: TextMeasurer,
    styleAt: (Float) -> TextStyle,
    availablePx: Int,
    baseSize: TextUnit,
    value: String,
    scale: Float,
): Int {
    // The scaled size is applied as a span while the base style stays at scale 1, the same way
    // meterTitleFit later styles only the shrunk words.
    val candidate = buildAnnotatedString {
        append(value)
        if (scale < 1f) addStyle(SpanStyle(fontSize = baseSize * scale), 0, value.length)
    }
    val layout = measurer.measure(
        text = candidate,
        style = styleAt(1f),
        softWrap = true,
        constraints = Constraints(maxWidth = availablePx.coerceAtLeast(0)),
    )
    // Any sign that the word did not fit on exactly one line counts as not fitting: overflow, an
    // intrinsic width over the limit, a second line, or a first line ending early. Int.MAX_VALUE
    // then compares above any availablePx.
    return when {
        layout.hasVisualOverflow ||
            layout.multiParagraph.maxIntrinsicWidth > availablePx ||
            layout.lineCount != 1 ||
            layout.getLineEnd(0, true) != value.length -> Int.MAX_VALUE
        else -> layout.size.width
    }
}

/**
 * Shrinks single words that are wider than [availablePx] (no further than half size). If a word
 * cannot fit even at half size, the title is cut after the last earlier word that still fits
 * together with an ellipsis.
 */
fun meterTitleFit(
    text: String,
    baseSize: TextUnit,
    styleAt: (Float) -> TextStyle,
    measurer: TextMeasurer,
    availablePx: Int,
): MeterTitleFit {
    val words = meterTitleWords(text)
    val scales = mutableMapOf<Int, Float>()
    // With no usable width, a non-empty title is cut at 0 and, since the ellipsis also needs a
    // positive width, ends up clipped with nothing visible; an empty title stays uncut.
    var cutAt: Int? = if (availablePx <= 0 && words.isNotEmpty()) 0 else null

    if (availablePx > 0) {
        for ((wordIndex, word) in words.withIndex()) {
            val wordText = text.substring(word.start, word.end)
            // Words that already fit at full size get no entry in scales.
            if (measuredTitleWidth(measurer, styleAt, availablePx, baseSize, wordText, 1f) <= availablePx) continue
            // Half size is the lower bound; a word that overflows even there ends the loop, and
            // the title is cut after the nearest earlier word that fits together with an ellipsis.
            if (measuredTitleWidth(measurer, styleAt, availablePx, baseSize, wordText, 0.5f) > availablePx) {
                // Earlier words are tried from nearest to first; fitsWithEllipsis may lower a
                // word's stored scale to make room for the ellipsis.
                val fitting = words.subList(0, wordIndex).asReversed().firstOrNull { candidate ->
                    fitsWithEllipsis(scales, availablePx, text, measurer, styleAt, baseSize, candidate)
                }
                // If no earlier word fits, the cut falls at 0 and at most the ellipsis remains.
                cutAt = fitting?.end ?: 0
                break
            }
            // Bisection between half and full size; ten halvings narrow the interval to about
            // 0.0005, and low always holds a scale known to fit because 0.5 was just checked.
            var low = 0.5f
            var high = 1f
            repeat(10) {
                val candidate = (low + high) / 2f
                val width = measuredTitleWidth(measurer, styleAt, availablePx, baseSize, wordText, candidate)
                if (width <= availablePx) low = candidate else high = candidate
            }
            scales[word.start] = low
        }
    }

    // The ellipsis is appended only if it fits on a line by itself at full size; otherwise the
    // result is marked clipped.
    val showEllipsis = cutAt != null && availablePx > 0 &&
        measuredTitleWidth(measurer, styleAt, availablePx, baseSize, "\u2026", 1f) <= availablePx
    val end = cutAt ?: text.length
    val shown = buildString {
        append(text.substring(0, end))
        if (showEllipsis) append('\u2026')
    }
    val visible = buildAnnotatedString {
        append(shown)
        words.forEach { word ->
            val scale = scales[word.start] ?: return@forEach
            // Spans go only on words that end before the cut; the ellipsis stays at base size.
            if (word.end <= end) addStyle(SpanStyle(fontSize = baseSize * scale), word.start, word.end)
        }
    }
    // visibleEnd stays null when the whole text is shown.
    return MeterTitleFit(visible, cutAt, scales, cutAt != null && !showEllipsis)
}

/**
 * Same one-line test as measuredTitleWidth, applied to the word followed by an ellipsis, with only
 * the word scaled.
 */
private fun wordAndEllipsisWidth(
    text: String,
    measurer: TextMeasurer,
    styleAt: (Float) -> TextStyle,
    availablePx: Int,
    baseSize: TextUnit,
    word: MeterTitleWord,
    scale: Float,
): Int {
    val wordText = text.substring(word.start, word.end)
    val fittedWord = buildAnnotatedString {
        append(wordText)
        append('\u2026')
        if (scale < 1f) addStyle(SpanStyle(fontSize = baseSize * scale), 0, wordText.length)
    }
    val layout = measurer.measure(
        text = fittedWord,
        style = styleAt(1f),
        softWrap = true,
        constraints = Constraints(maxWidth = availablePx.coerceAtLeast(0)),
    )
    return when {
        layout.hasVisualOverflow ||
            layout.multiParagraph.maxIntrinsicWidth > availablePx ||
            layout.lineCount != 1 ||
            layout.getLineEnd(0, true) != fittedWord.length -> Int.MAX_VALUE
        else -> layout.size.width
    }
}

/**
 * Returns true at once if the word plus ellipsis fits at its current scale. A word never shrunk,
 * or already at half size, is not shrunk further here.
 */
private fun fitsWithEllipsis(
    scales: MutableMap<Int, Float>,
    availablePx: Int,
    text: String,
    measurer: TextMeasurer,
    styleAt: (Float) -> TextStyle,
    baseSize: TextUnit,
    word: MeterTitleWord,
): Boolean {
    val current = scales[word.start] ?: 1f
    if (wordAndEllipsisWidth(text, measurer, styleAt, availablePx, baseSize, word, current) <= availablePx) return true
    if (!scales.containsKey(word.start) || current <= 0.5f) return false
    if (wordAndEllipsisWidth(text, measurer, styleAt, availablePx, baseSize, word, 0.5f) > availablePx) return false
    // Bisects between 0.5 and the current scale and writes the result back into scales, which the
    // caller's annotated string reads.
    var low = 0.5f
    var high = current
    repeat(10) {
        val candidate = (low + high) / 2f
        if (wordAndEllipsisWidth(text, measurer, styleAt, availablePx, baseSize, word, candidate) <= availablePx) {
            low = candidate
        } else {
            high = candidate
        }
    }
    scales[word.start] = low
    return true
}

/**
 * True only when no word is split, nothing overflows and the visible end reaches the text length,
 * e.g. visibleEnd 12 for a 12-character title.
 */
fun meterTitleComplete(
    wordSplit: Boolean,
    visualOverflow: Boolean,
    visibleEnd: Int,
    textLength: Int,
): Boolean = !wordSplit && !visualOverflow && visibleEnd == textLength

@Composable
private fun MeterTitleWordFit(
    text: String,
    spec: TextSpec,
    modifier: Modifier,
    color: Color,
    weight: FontWeight,
    onClick: (() -> Unit)? = null,
) {
    val measurer = rememberTextMeasurer()
    val inheritedStyle = LocalTextStyle.current
    BoxWithConstraints {
        val density = LocalDensity.current
        // The max width in whole pixels is the limit each word is measured against.
        val availablePx = with(density) { maxWidth.roundToPx() }
        // Fitting runs many text measurements, so it is cached and redone only when the text, a
        // spec field it uses, the weight, the inherited style, the width or the measurer changes.
        val fit = remember(text, spec.size, spec.lineHeight, spec.trackingLatin, spec.family, weight, inheritedStyle, availablePx, measurer) {
            meterTitleFit(
                text = text,
                baseSize = spec.size,
                styleAt = { scale -> wordFitStyleAt(inheritedStyle, spec, text, weight, scale) },
                measurer = measurer,
                availablePx = availablePx,
            )
        }
        // A clickable label gets a 48 dp minimum height and the button role.
        val interaction = if (onClick != null) {
            Modifier
                .defaultMinSize(minHeight = 48.dp)
                .clickable(role = Role.Button, onClick = onClick)
        } else {
            Modifier
        }
        // The full text is set as content description, so a screen reader announces the whole
        // title even when it is cut with an ellipsis.
        val accessibility = if (onClick != null) {
            Modifier.semantics { contentDescription = text }
        } else {
            Modifier
        }
        // The base style is drawn at scale 1 while per-word spans from the fit carry reduced
        // sizes; Clip keeps the layout from adding an ellipsis of its own.
        BasicText(
            text = fit.visible,
            modifier = modifier.fillMaxWidth().then(interaction).then(accessibility),
            style = wordFitStyleAt(inheritedStyle, spec, text, weight, 1f).copy(color = color),
            overflow = TextOverflow.Clip,
            softWrap = true,
            maxLines = Int.MAX_VALUE,
        )
    }
}

/**
 * Unlike meterTitleStyleAt, line height stays at the spec value and tracking is not scaled, so one
 * shrunk word does not change line spacing.
 */
private fun wordFitStyleAt(
    inherited: TextStyle,
    spec: TextSpec,
    text: String,
    weight: FontWeight,
    scale: Float,
): TextStyle {
    val fontFamily = fontFamilyFor(spec.family)
    val tracking = if (isArabic(text)) 0f else spec.trackingLatin
    return inherited.merge(
        TextStyle(
            fontWeight = weight,
            fontFamily = fontFamily,
            fontSize = spec.size * scale,
            letterSpacing = tracking.sp,
            lineHeight = spec.lineHeight,
            lineBreak = getUnbrokenLineBreak(),
            hyphens = Hyphens.None,
        ),
    )
}

/**
 * Full title for the details sheet: the whole text is shown, and every word wider than the sheet
 * is shrunk on its own until it fits on one line. If some word cannot be made to fit, nothing
 * is shown.
 */
@Composable
private fun MeterTitleFullSheetFit(
    text: String,
    spec: TextSpec,
    modifier: Modifier,
    color: Color,
    weight: FontWeight,
) {
    val measurer = rememberTextMeasurer()
    val inheritedStyle = LocalTextStyle.current
    BoxWithConstraints {
        val density = LocalDensity.current
        val availablePx = with(density) { this@BoxWithConstraints.maxWidth.roundToPx() }
        // Cached on the same inputs as the row label's fit, since each word may need many
        // measurements.
        val fit = remember(text, spec.size, spec.lineHeight, spec.trackingLatin, spec.family, weight, inheritedStyle, availablePx, measurer) {
            meterSheetTitleFit(
                text = text,
                baseSize = spec.size,
                styleAt = { scale -> fullSheetStyleAt(inheritedStyle, spec, text, weight, scale) },
                measurer = measurer,
                availablePx = availablePx,
                trackingAtBase = if (isArabic(text)) 0f else spec.trackingLatin,
            )
        }
        // The description is the full text regardless of the fit, so even an empty visible result
        // still announces the title.
        BasicText(
            text = fit.visible,
            modifier = modifier
                .fillMaxWidth()
                .semantics { contentDescription = text },
            style = fullSheetStyleAt(inheritedStyle, spec, text, weight, 1f).copy(color = color),
            overflow = TextOverflow.Clip,
            softWrap = true,
            maxLines = Int.MAX_VALUE,
        )
    }
}

/**
 * Tracking scales with the font here, consistent with the per-word spans meterSheetTitleFit builds
 * from trackingAtBase * scale.
 */
private fun fullSheetStyleAt(
    inherited: TextStyle,
    spec: TextSpec,
    text: String,
    weight: FontWeight,
    scale: Float,
): TextStyle {
    val fontFamily = fontFamilyFor(spec.family)
    val tracking = if (isArabic(text)) 0f else spec.trackingLatin * scale
    return inherited.merge(
        TextStyle(
            fontWeight = weight,
            fontFamily = fontFamily,
            fontSize = spec.size * scale,
            letterSpacing = tracking.sp,
            lineHeight = spec.lineHeight,
            lineBreak = getUnbrokenLineBreak(),
            hyphens = Hyphens.None,
        ),
    )
}

fun meterSheetTitleFit(
    text: String,
    baseSize: TextUnit,
    styleAt: (Float) -> TextStyle,
    measurer: TextMeasurer,
    availablePx: Int,
    trackingAtBase: Float,
): MeterTitleFit {
    val words = meterTitleWords(text)
    // No usable width: an empty, clipped result is returned before any measuring.
    if (availablePx <= 0 && words.isNotEmpty()) {
        return MeterTitleFit(AnnotatedString(""), null, emptyMap(), true)
    }
    val scales = mutableMapOf<Int, Float>()
    for (word in words) {
        val wordText = text.substring(word.start, word.end)
        // Natural single-line width at full size, used only to seed the search below.
        val fullWidth = sheetMeasuredWidth(measurer, styleAt, baseSize, trackingAtBase, wordText, 1f)
        if (!sheetFits(measurer, styleAt, availablePx, baseSize, trackingAtBase, wordText, 1f)) {
            // Start from the width ratio, halve until the word fits, then refine by bisection.
            var low = ((availablePx.toDouble() / fullWidth) * 0.98).toFloat()
            // A zero measured width makes the ratio infinite, so the seed falls back to 0.5.
            if (!low.isFinite() || low <= 0f) low = 0.5f
            // Kept below 1 so the bisection interval between low and high is never empty.
            low = low.coerceAtMost(0.999f)
            var high = 1f
            var passes = 0
            // Each failure moves high down to the failed scale and halves low, at most 32 times,
            // stopping early if halving would reach zero.
            while (!sheetFits(measurer, styleAt, availablePx, baseSize, trackingAtBase, wordText, low) && passes < 32) {
                high = low
                val next = 0.5f * low
                if (!next.isFinite() || next <= 0f || baseSize.value * next <= 0f) break
                low = next
                passes++
            }
            // A word that fits at no reachable scale makes the whole title unshowable, so the
            // result is empty and clipped.
            if (!sheetFits(measurer, styleAt, availablePx, baseSize, trackingAtBase, wordText, low)) {
                return MeterTitleFit(AnnotatedString(""), null, scales, true)
            }
            // Up to 12 bisection steps between the last fitting and last failing scale, stopping
            // once float precision leaves no midpoint strictly between them.
            repeat(12) {
                val candidate = (low + high) / 2f
                if (candidate <= low || candidate >= high) return@repeat
                if (sheetFits(measurer, styleAt, availablePx, baseSize, trackingAtBase, wordText, candidate)) low = candidate else high = candidate
            }
            scales[word.start] = low
        }
    }

    // The whole text is kept; shrunk words carry both the reduced size and proportionally reduced
    // letter-spacing.
    val visible = buildAnnotatedString {
        append(text)
        words.forEach { word ->
            val scale = scales[word.start] ?: return@forEach
            addStyle(
                SpanStyle(
                    fontSize = baseSize * scale,
                    letterSpacing = (trackingAtBase * scale).sp,
                ),
                word.start,
                word.end,
            )
        }
    }
    return MeterTitleFit(visible, null, scales, false)
}

/**
 * At scale 1 no span is added, so the word takes the style's own size and tracking.
 */
private fun sheetCandidate(
    baseSize: TextUnit,
    trackingAtBase: Float,
    wordText: String,
    scale: Float,
): AnnotatedString = buildAnnotatedString {
    append(wordText)
    if (scale < 1f) {
        addStyle(
            SpanStyle(
                fontSize = baseSize * scale,
                letterSpacing = (trackingAtBase * scale).sp,
            ),
            0,
            wordText.length,
        )
    }
}

/**
 * With softWrap off and no width limit this yields the word's natural one-line width.
 */
private fun sheetMeasuredWidth(
    measurer: TextMeasurer,
    styleAt: (Float) -> TextStyle,
    baseSize: TextUnit,
    trackingAtBase: Float,
    wordText: String,
    scale: Float,
): Int = measurer.measure(
    text = sheetCandidate(baseSize, trackingAtBase, wordText, scale),
    style = styleAt(1f),
    softWrap = false,
    maxLines = 1,
    constraints = Constraints(),
).size.width

/**
 * The same four one-line conditions as measuredTitleWidth, returned as a Boolean for the sheet's
 * search.
 */
private fun sheetFits(
    measurer: TextMeasurer,
    styleAt: (Float) -> TextStyle,
    availablePx: Int,
    baseSize: TextUnit,
    trackingAtBase: Float,
    wordText: String,
    scale: Float,
): Boolean {
    val layout = measurer.measure(
        text = sheetCandidate(baseSize, trackingAtBase, wordText, scale),
        style = styleAt(1f),
        softWrap = true,
        constraints = Constraints(maxWidth = availablePx.coerceAtLeast(0)),
    )
    return !layout.hasVisualOverflow &&
        layout.multiParagraph.maxIntrinsicWidth <= availablePx &&
        layout.lineCount == 1 &&
        layout.getLineEnd(0, visibleEnd = true) == wordText.length
}

/**
 * Tags combine part, row index and variant, e.g. index 2 in a compact row gives
 * "hypothesis-label-2-compact".
 */
fun hypothesisLabelTag(index: Int, compact: Boolean): String =
    "hypothesis-label-$index-${if (compact) "compact" else "full"}"

fun hypothesisValueTag(index: Int, compact: Boolean): String =
    "hypothesis-value-$index-${if (compact) "compact" else "full"}"

fun hypothesisLikelihoodTag(index: Int, compact: Boolean): String =
    "hypothesis-likelihood-$index-${if (compact) "compact" else "full"}"

fun hypothesisIconTag(index: Int, compact: Boolean): String =
    "hypothesis-icon-$index-${if (compact) "compact" else "full"}"

fun hypothesisTrackTag(index: Int, compact: Boolean): String =
    "hypothesis-track-$index-${if (compact) "compact" else "full"}"

fun hypothesisTitleSheetTag(index: Int): String = "hypothesis-title-sheet-$index"

/**
 * Font scale at or above which a likelihood word is stacked under the label, e.g. 1.5 and 2.0
 * stack while 1.3 does not.
 */
private const val HypothesisStackFontScale = 1.5f
private val HypothesisValueMinWidth = 56.dp
private val HypothesisValueMinWidthCompact = 44.dp
private val HypothesisLikelihoodMinWidth = 72.dp

/**
 * Rounded bar filled to [fill] (0..1), starting at the start edge of the layout direction.
 * `unsure` draws diagonal stripes over the fill; [ghost] marks an earlier value.
 */
@Composable
fun MeterTrack(
    fill: Float,
    ghost: Float?,
    color: Color,
    modifier: Modifier = Modifier,
    height: Dp = TikramSizes.meterTrack,
    unsure: Boolean = false,
) {
    val colors = LocalTikramColors.current
    val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    Canvas(modifier = modifier.fillMaxWidth().height(height)) {
        // A radius of half the height gives fully rounded ends to both the track and the fill.
        val radius = CornerRadius(size.height / 2f)
        drawRoundRect(color = colors.chip, cornerRadius = radius)
        // Fill is clamped, so e.g. 1.2 draws a full bar and -0.1 draws none.
        val fillWidth = size.width * fill.coerceIn(0f, 1f)
        // Under RTL the fill grows from the right edge.
        val fillLeft = if (rtl) size.width - fillWidth else 0f
        drawRoundRect(
            color = color,
            topLeft = Offset(fillLeft, 0f),
            size = Size(fillWidth, size.height),
            cornerRadius = radius,
        )
        // Unsure pattern: diagonal stripes, drawn over the fill only.
        if (unsure && fillWidth > 0f) {
            // Clipped to the fill's rounded shape so stripes neither leave the fill nor cross its
            // rounded ends.
            val clip = Path().apply {
                addRoundRect(RoundRect(fillLeft, 0f, fillLeft + fillWidth, size.height, radius))
            }
            clipPath(clip, ClipOp.Intersect) {
                val step = 10.dp.toPx()
                // Each stripe rises one bar height to the right, so starting at -height and
                // running past the fill's end plus one height leaves no bare corner at either end;
                // stripes are 10 dp apart.
                var x = -size.height
                while (x < fillLeft + fillWidth + size.height) {
                    drawLine(
                        color = Color.White.copy(alpha = 0.35f),
                        start = Offset(x, size.height),
                        end = Offset(x + size.height, 0f),
                        strokeWidth = 4.dp.toPx(),
                    )
                    x += step
                }
            }
        }
        // Ghost: a thin translucent marker at the earlier value.
        if (ghost != null) {
            // ghostLeft is the x of the earlier value measured from the start edge; the 2 dp rect
            // is centered on it by shifting 1 dp back.
            val ghostWidth = ghost.coerceIn(0f, 1f) * size.width
            val ghostLeft = if (rtl) size.width - ghostWidth else ghostWidth
            drawRect(
                color = colors.ink.copy(alpha = 0.35f),
                topLeft = Offset(ghostLeft - 1.dp.toPx(), 0f),
                size = Size(2.dp.toPx(), size.height),
            )
        }
    }
}
