package om.tikram.app.design

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.layout
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.Hyphens
import androidx.compose.ui.text.style.LineBreak
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.TextUnitType
import androidx.compose.ui.unit.isUnspecified
import androidx.compose.ui.unit.sp
import java.text.BreakIterator

/** Ellipsis character used when fitting text. */
const val FIT_ELLIPSIS = "…"

// Smallest size, in sp, that whole-word fitting shrinks a label to.
const val MIN_FIT_SP = 9f

// Simple, strict line breaking shared by every TikramText.
private val UnbrokenLineBreak = LineBreak(
    strategy = LineBreak.Strategy.Simple,
    strictness = LineBreak.Strictness.Strict,
    wordBreak = LineBreak.WordBreak.Default,
)

/** Whether [text] contains any character from the Arabic or Arabic Supplement blocks. */
fun isArabic(text: String): Boolean {
    for (c in text) {
        // Both ranges lie in the BMP, so checking UTF-16 chars is enough. One Arabic char makes
        // the whole string count as Arabic.
        if (c.code in 0x0600..0x06FF || c.code in 0x0750..0x077F) return true
    }
    return false
}

/** The simple, strict line breaking used for all running text. */
fun getUnbrokenLineBreak(): LineBreak = UnbrokenLineBreak

/** Zero-width joiners and non-joiners and variation selectors. */
fun isJoiner(codePoint: Int): Boolean =
    codePoint == 0x200C || codePoint == 0x200D || codePoint in 0xFE00..0xFE0F || codePoint in 0xE0100..0xE01EF

/**
 * These are the combining categories that always attach to the previous code point.
 */
private fun isMark(codePoint: Int): Boolean = when (Character.getType(codePoint)) {
    Character.NON_SPACING_MARK.toInt(),
    Character.COMBINING_SPACING_MARK.toInt(),
    Character.ENCLOSING_MARK.toInt(),
    -> true
    else -> false
}

/** Whether a codepoint is part of a word, keeping a hyphen, joiner, or mark with its word. */
fun isWordPart(codePoint: Int): Boolean =
    codePoint == '-'.code ||
        codePoint == '\u00AD'.code || // soft hyphen
        isJoiner(codePoint) ||
        Character.isLetterOrDigit(codePoint) ||
        isMark(codePoint)

/** Whether a UTF-16 char is part of a word; surrogate halves always count as word parts. */
fun Char.isWordPart(): Boolean = isSurrogate() || isWordPart(code)

/** Whether [end] is a grapheme boundary, so it never splits emoji or a ZWJ sequence. */
fun isClusterBoundary(text: String, end: Int): Boolean {
    // The text's edges are always boundaries.
    if (end <= 0 || end >= text.length) return true
    // Inside a surrogate pair is never a boundary.
    if (text[end - 1].isHighSurrogate() && text[end].isLowSurrogate()) return false
    val before = text.codePointBefore(end)
    val after = text.codePointAt(end)
    // A joiner or mark binds to the preceding cluster; after a joiner only whitespace may break.
    if (isJoiner(after) ||
        isMark(after) ||
        after in 0x1F3FB..0x1F3FF || // emoji skin-tone modifiers
        (isJoiner(before) && !Character.isWhitespace(after))
    ) return false
    // BreakIterator decides the remaining grapheme boundaries: flags, keycaps, ZWJ sequences.
    return try {
        // A fresh iterator is built on every call and scans the whole text, so the cost grows with
        // text length.
        val iterator = BreakIterator.getCharacterInstance()
        iterator.setText(text)
        iterator.isBoundary(end)
    } catch (e: RuntimeException) {
        // If the iterator throws, the cut counts as a cluster boundary and the word rules below
        // still apply.
        true
    }
}

/** Spaces that bind the words around them into one unit. */
fun isGlue(codePoint: Int): Boolean =
    codePoint == 0x00A0 || // no-break space
        codePoint == 0x2007 || // figure space
        codePoint == 0x202F || // narrow no-break space
        codePoint == 0x2060 || // word joiner
        codePoint == 0xFEFF // zero-width no-break space

/**
 * Besides '.' and ',', these are the Arabic decimal and thousands separators.
 */
private fun isNumberMark(codePoint: Int): Boolean =
    codePoint == '.'.code || codePoint == ','.code || codePoint == 0x066B || codePoint == 0x066C

/** Whether [end] falls between a digit and a decimal or grouping mark inside a number. */
fun endsInsideNumber(text: String, end: Int): Boolean {
    // An end at either edge is never inside a number.
    if (end <= 0 || end >= text.length) return false
    val before = text.codePointBefore(end)
    val after = text.codePointAt(end)
    if (Character.isDigit(before) && isNumberMark(after)) {
        // In "3.5" at end 1, before is '3', after is '.' and '5' follows, so this is a split. A
        // trailing "3." ends a sentence, not a number.
        return end + 1 < text.length && Character.isDigit(text.codePointAt(end + 1))
    }
    if (isNumberMark(before) && Character.isDigit(after)) {
        // The end - 1 > 0 check keeps codePointBefore in range. In "3.5" at end 2, before is '.',
        // after is '5' and the char before '.' is '3', so this is a split.
        return end - 1 > 0 && Character.isDigit(text.codePointBefore(end - 1))
    }
    return false
}

/**
 * Whether a line ending at [end] splits a unit that must stay together: a grapheme cluster,
 * a word, a glued word pair, or a number.
 */
fun endsInsideWord(text: String, end: Int): Boolean {
    // An end at either edge never splits a word.
    if (end <= 0 || end >= text.length) return false
    // A cut inside a grapheme cluster always splits.
    if (!isClusterBoundary(text, end)) return true
    val before = text.codePointBefore(end)
    val after = text.codePointAt(end)
    if (isGlue(before) || isGlue(after)) return true
    if (endsInsideNumber(text, end)) return true
    // Letters, digits, hyphens, joiners and marks on both sides mean a split, so "co-op" stays
    // whole.
    return isWordPart(before) && isWordPart(after)
}

/** Whether any line ending of a laid-out label splits a word. */
fun anyLineEndsInsideWord(text: String, visibleEnds: Iterable<Int>): Boolean =
    visibleEnds.any { endsInsideWord(text, it) }

/**
 * The first visible line end that splits a word. When none does but the text overflows its
 * width and the last line has no whitespace, that line's start; otherwise null.
 */
fun firstWordSplit(
    text: String,
    visibleEnds: List<Int>,
    overflowWidth: Boolean,
    lastLineStart: Int,
    lastLineEnd: Int,
): Int? {
    // Lines are checked top to bottom, so this is the earliest split line.
    val splitEnd = visibleEnds.firstOrNull { endsInsideWord(text, it) }
    if (splitEnd != null) return splitEnd
    if (!overflowWidth) return null
    // An overflowing last line made of one unbroken run is cut at its start.
    val end = lastLineEnd.coerceAtMost(text.length)
    // An overflowing last line with no whitespace in it is one unbroken run, so the cut goes at
    // its start. The range check also rules out an empty last line.
    if (lastLineStart in 0..<end && (lastLineStart until end).none { text[it].isWhitespace() }) return lastLineStart
    return null
}

/** Whether a label with these line ends splits a word and so needs to shrink. */
fun shouldShrinkLabel(
    text: String,
    visibleEnds: List<Int>,
    overflowWidth: Boolean,
    lastLineStart: Int,
    lastLineEnd: Int,
): Boolean = firstWordSplit(text, visibleEnds, overflowWidth, lastLineStart, lastLineEnd) != null

/** The word-split offset of a laid-out label (its shown text), or null when it wraps clean. */
fun firstWordSplit(result: TextLayoutResult, text: String): Int? {
    // An empty layout has no lines and so no split.
    if (result.lineCount == 0) return null
    // Visible ends leave out trailing whitespace, so a line that wraps at a space does not count
    // as a split.
    val visibleEnds = List(result.lineCount) { result.getLineEnd(it, visibleEnd = true) }
    val last = result.lineCount - 1
    // The last line's raw end, including whitespace, is passed so the whitespace scan sees the
    // full line.
    return firstWordSplit(
        text,
        visibleEnds,
        result.didOverflowWidth,
        result.getLineStart(last),
        result.getLineEnd(last, visibleEnd = false),
    )
}

/** Whether a laid-out label splits a word. */
fun labelBreaksAWord(result: TextLayoutResult, text: String): Boolean =
    firstWordSplit(result, text) != null

/**
 * Smallest scale for whole-word fitting: shrinks [size] no lower than [MIN_FIT_SP]. 1 for
 * sizes that are not in sp or already at or below that floor.
 */
fun minWordScale(size: TextUnit): Float {
    // Em and unspecified sizes cannot be compared with an sp floor, so they never shrink.
    if (size.isUnspecified || size.type != TextUnitType.Sp) return 1f
    val sp = size.value
    if (sp.isNaN() || sp <= MIN_FIT_SP) return 1f
    // For example, 18sp gives 0.5 and 12sp gives 0.75.
    return MIN_FIT_SP / sp
}

/** [minWordScale] floored at 0.6. */
fun fitTextMinScale(size: TextUnit): Float = maxOf(0.6f, minWordScale(size))

/** The last complete-word boundary at or before [at], leaving whole words intact for an ellipsis. */
fun wordBoundaryBefore(text: String, at: Int): Int {
    // An out-of-range index is clamped first. In "hello world" at 8 the loops step back to 6, then
    // over the space to 5, leaving "hello".
    var end = at.coerceIn(0, text.length)
    // Step back out of any split word, then over trailing whitespace.
    while (end > 0 && endsInsideWord(text, end)) end--
    while (end > 0 && text[end - 1].isWhitespace()) end--
    return end
}

/** Remembers a [WordFitState] for [text], renewed whenever any of its inputs changes. */
@Composable
fun rememberWordFit(
    text: String,
    size: TextUnit,
    maxLines: Int,
    minScale: Float = minWordScale(size),
): WordFitState = remember(text, size, maxLines, minScale) { WordFitState(minScale, maxLines) }

/**
 * Reports the available width to [fit] on every measure and, once the label is cut, exposes the
 * full [label] to accessibility.
 */
fun Modifier.wordFit(fit: WordFitState, label: String): Modifier {
    // The fitter receives the max width before the child is measured, on every measure pass.
    val measured = layout { measurable, constraints ->
        fit.onConstraints(constraints.maxWidth)
        val placeable = measurable.measure(constraints)
        layout(placeable.width, placeable.height) {
            placeable.place(0, 0)
        }
    }
    // cutAt is read at composition. Once the label is cut, accessibility still gets the full text.
    return if (fit.cutAt != null) measured.semantics { contentDescription = label } else measured
}

/**
 * Unspecified sizes are never multiplied, and a scale of 1 returns the unit unchanged.
 */
private fun TextUnit.scaled(scale: Float): TextUnit =
    if (scale == 1f || isUnspecified) this else this * scale

/**
 * The one composable for all running text. Picks the font family for [spec] (Plex Sans Arabic
 * for Arabic display text), the spec's weight unless [weight] overrides it, and the spec's Latin
 * tracking unless [letterSpacing] is given or the text is Arabic.
 *
 * With [shrinkTo] the text auto-sizes down to that size. Without it a [WordFitState] scales or
 * cuts the label so that no line ends inside a word.
 */
@Composable
fun TikramText(
    text: String,
    spec: TextSpec = TikramType.bodyMedium,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    textAlign: TextAlign? = null,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip,
    weight: FontWeight? = null,
    letterSpacing: TextUnit = TextUnit.Unspecified,
    textStyle: TextStyle = LocalTextStyle.current,
    shrinkTo: TextUnit = TextUnit.Unspecified,
    // Most callers name the spec `style` or `type`, and the weight `fontWeight`.
    style: TextSpec = spec,
    type: TextSpec = style,
    fontWeight: FontWeight? = weight,
) {
    @Suppress("NAME_SHADOWING") val spec = type
    @Suppress("NAME_SHADOWING") val weight = fontWeight
    @Suppress("NAME_SHADOWING") val style = textStyle
    // The explicit color wins, then the style's color, then the ambient content color.
    val resolvedColor = when {
        color != Color.Unspecified -> color
        style.color != Color.Unspecified -> style.color
        else -> LocalContentColor.current
    }
    val arabic = isArabic(text)
    // Arabic letterforms join, so Arabic text is never tracked.
    val tracking = when {
        letterSpacing != TextUnit.Unspecified -> letterSpacing
        arabic -> 0.sp
        else -> spec.trackingLatin.sp
    }
    val shrink = shrinkTo != TextUnit.Unspecified
    // Auto-size handles an explicit shrinkTo; otherwise whole-word fitting takes over.
    val fit: WordFitState? = if (shrink) null else rememberWordFit(text, spec.size, maxLines)
    // The shown text may be shorter than the text once the fitter cuts it.
    val shownText = fit?.shown(text) ?: text
    // A serif face asked for through the style wins over the spec's family.
    val fontFamily = if (style.fontFamily == FontFamily.Serif) {
        FontFamily.Serif
    } else if (arabic && spec.family == "display") {
        PlexSansArabic
    } else {
        fontFamilyFor(spec.family)
    }
    val fontWeight = weight ?: FontWeight(spec.weight)
    // The same scale is applied to both font size and line height, so line spacing stays
    // proportional.
    val scale = fit?.scale ?: 1f
    val merged = style.merge(
        TextStyle(
            color = resolvedColor,
            fontSize = spec.size.scaled(scale),
            fontWeight = fontWeight,
            fontFamily = fontFamily,
            letterSpacing = tracking,
            textAlign = textAlign ?: TextAlign.Unspecified,
            lineHeight = spec.lineHeight.scaled(scale),
            lineBreak = UnbrokenLineBreak,
            hyphens = Hyphens.None,
        ),
    )
    // Steps of 0.5sp go down from the spec size to shrinkTo.
    val autoSize = if (shrink) {
        TextAutoSize.StepBased(
            minFontSize = shrinkTo,
            maxFontSize = spec.size,
            stepSize = 0.5.sp,
        )
    } else {
        null
    }
    // Each layout tells the fitter where the shown text splits a word, if anywhere.
    val onTextLayout: ((TextLayoutResult) -> Unit)? = if (fit == null) {
        null
    } else {
        // The split is measured on the shown text, but the fitter is given the full text. The
        // lambda is rebuilt only when one of these keys changes.
        remember(fit, text, shownText) {
            { result: TextLayoutResult -> fit.onLayout(text, firstWordSplit(result, shownText)) }
        }
    }
    // While a fitter is active it controls soft wrap and the line count, so these override the
    // caller's maxLines.
    BasicText(
        text = shownText,
        modifier = if (fit == null) modifier else modifier.wordFit(fit, text),
        style = merged,
        onTextLayout = onTextLayout,
        overflow = overflow,
        softWrap = fit?.softWrap ?: true,
        maxLines = fit?.lines(maxLines) ?: maxLines,
        autoSize = autoSize,
    )
}

// Display / headline
@Composable
fun DisplayText(
    text: String,
    modifier: Modifier = Modifier,
    spec: TextSpec = TikramType.displayLarge,
    color: Color = Color.Unspecified,
    textAlign: TextAlign? = null,
) = TikramText(text, spec, modifier, color, textAlign)

@Composable
fun HeadlineText(
    text: String,
    modifier: Modifier = Modifier,
    spec: TextSpec = TikramType.headlineSmall,
    color: Color = Color.Unspecified,
    textAlign: TextAlign? = null,
) = TikramText(text, spec, modifier, color, textAlign)

// Title / body
@Composable
fun TitleText(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    large: Boolean = false,
    textAlign: TextAlign? = null,
    maxLines: Int = Int.MAX_VALUE,
) = TikramText(
    text = text,
    spec = if (large) TikramType.titleLarge else TikramType.titleMedium,
    modifier = modifier,
    color = color,
    textAlign = textAlign,
    maxLines = maxLines,
    overflow = TextOverflow.Ellipsis,
)

@Composable
fun BodyText(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    large: Boolean = false,
    muted: Boolean = false,
    light: Boolean = false,
    textAlign: TextAlign? = null,
    maxLines: Int = Int.MAX_VALUE,
    // The options screens ask of body text by name.
    small: Boolean = false,
    bold: Boolean = false,
    italic: Boolean = false,
    centered: Boolean = false,
    fillWidth: Boolean = false,
    selectable: Boolean = false,
    // The Add Pro form asks for its lead lines in the serif face.
    serif: Boolean = false,
) {
    val body = @Composable {
        TikramText(
            text = text,
            spec = if (large) TikramType.bodyLarge else if (small) TikramType.bodySmall else TikramType.bodyMedium,
            modifier = if (fillWidth) modifier.fillMaxWidth() else modifier,
            color = if (muted && color == Color.Unspecified) LocalTikramColors.current.onSurfaceVariant else color,
            textAlign = textAlign ?: if (centered) TextAlign.Center else null,
            maxLines = maxLines,
            weight = if (bold) FontWeight.SemiBold else if (light) FontWeight.Light else null,
            textStyle = (if (italic) LocalTextStyle.current.copy(fontStyle = FontStyle.Italic) else LocalTextStyle.current)
                .let { if (serif) it.copy(fontFamily = FontFamily.Serif) else it },
        )
    }
    if (selectable) SelectionContainer(content = body) else body()
}

// Small / label / eyebrow
@Composable
fun SmallText(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    muted: Boolean = false,
    textAlign: TextAlign? = null,
) = TikramText(
    text = text,
    spec = TikramType.bodySmall,
    modifier = modifier,
    color = if (muted && color == Color.Unspecified) LocalTikramColors.current.outline else color,
    textAlign = textAlign,
)

/** Small sans label, wrappable (max 2 lines, ellipsized). Role: label-large. */
@Composable
fun LabelText(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    textAlign: TextAlign? = null,
    maxLines: Int = 2,
) = TikramText(
    text = text,
    spec = TikramType.labelLarge,
    modifier = modifier,
    color = color,
    textAlign = textAlign,
    maxLines = maxLines,
    overflow = TextOverflow.Ellipsis,
)

/** Header kicker. Role: label-medium, in the outline color unless [color] is given. */
@Composable
fun EyebrowText(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
) = TikramText(
    text = text,
    spec = TikramType.labelMedium,
    modifier = modifier,
    color = if (color == Color.Unspecified) LocalTikramColors.current.outline else color,
)

/**
 * A number, time or range. The text is bidi-isolated so its separators keep their order in
 * right-to-left surroundings. [medium] sets medium weight.
 */
@Composable
fun NumText(
    text: String,
    modifier: Modifier = Modifier,
    spec: TextSpec = TikramType.numSmall,
    color: Color = Color.Unspecified,
    medium: Boolean = false,
    letterSpacing: TextUnit = TextUnit.Unspecified,
    textAlign: TextAlign? = null,
) = TikramText(
    text = text.bidiIsolate(),
    spec = spec,
    modifier = modifier,
    color = color,
    textAlign = textAlign,
    weight = if (medium) FontWeight.Medium else null,
    letterSpacing = letterSpacing,
)
