package om.tikram.app.design

import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan

import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.Hyphens
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

import om.tikram.app.R

/** Placeholder that [withEmergencyNumber] swaps for the emergency number. */
const val EMERGENCY_NUMBER_PLACEHOLDER = "%1\$s"

/**
 * String resource as an [AnnotatedString]. Without format arguments the
 * raw resource text is read so its bold spans survive (see [toAnnotated]);
 * with format arguments it is formatted by [stringResource] as plain text.
 */
@Composable
fun richStringResource(
    id: Int,
    vararg args: Any
): AnnotatedString {
    val context = LocalContext.current
    return if (args.isEmpty()) {
        context.resources.getText(id).toAnnotated()
    } else {
        AnnotatedString(stringResource(id, *args))
    }
}

/** The locale's general emergency number, from resources. */
@Composable
@ReadOnlyComposable
fun emergencyNumber(): String = stringResource(R.string.emergency_number_general)

/**
 * [stringResource] with [emergencyNumber] as the first positional
 * argument, for plain-text callers.
 */
@Composable
@ReadOnlyComposable
fun emergencyStringResource(id: Int): String =
    stringResource(id, emergencyNumber())

/**
 * Rich resource text with [EMERGENCY_NUMBER_PLACEHOLDER] replaced by
 * [emergencyNumber].
 */
@Composable
@ReadOnlyComposable
fun richEmergencyStringResource(id: Int): AnnotatedString =
    // `Context.getText` keeps the resource's spans, but takes no format
    // arguments, so the number is substituted by hand.
    withEmergencyNumber(
        LocalContext.current.resources.getText(id),
        emergencyNumber()
    ).toAnnotated()

/**
 * [text] with every occurrence of [EMERGENCY_NUMBER_PLACEHOLDER]
 * swapped for [number], keeping the spans of the surrounding text.
 * Returns [text] unchanged when the placeholder isn't present.
 */
fun withEmergencyNumber(
    text: CharSequence,
    number: String
): CharSequence {
    // Returns the same instance, not a copy, when there is nothing to replace.
    if (!text.contains(EMERGENCY_NUMBER_PLACEHOLDER)) return text
    val builder = SpannableStringBuilder(text)
    // Each search restarts after the inserted number, so a number that itself contains the
    // placeholder is never replaced again and the loop ends. With "Call %1$s" and "999", the
    // placeholder at 5 to 9 becomes "999" and the next search starts at 8.
    var index = builder.indexOf(EMERGENCY_NUMBER_PLACEHOLDER)
    while (index >= 0) {
        builder.replace(index, index + EMERGENCY_NUMBER_PLACEHOLDER.length, number)
        index = builder.indexOf(
            EMERGENCY_NUMBER_PLACEHOLDER,
            startIndex = index + number.length
        )
    }
    // A SpannableStringBuilder is Spanned, so [toAnnotated] keeps the spans that surround the
    // number.
    return builder
}

/**
 * Converts bold and bold-italic [StyleSpan]s into semibold [SpanStyle]s;
 * other spans are dropped.
 */
fun CharSequence.toAnnotated(): AnnotatedString {
    // Non-Spanned text has no spans to carry over.
    if (this !is Spanned) return AnnotatedString(toString())
    val spannable = this
    return buildAnnotatedString {
        // The text is appended unchanged, so span offsets from [spannable] apply as they are.
        append(spannable.toString())
        spannable.getSpans(0, spannable.length, StyleSpan::class.java)
            .forEach { span ->
                if (span.style == Typeface.BOLD || span.style == Typeface.BOLD_ITALIC) {
                    addStyle(
                        // Bold markup renders as SemiBold.
                        SpanStyle(fontWeight = FontWeight.SemiBold),
                        spannable.getSpanStart(span),
                        spannable.getSpanEnd(span)
                    )
                }
            }
    }
}

/**
 * [bold] rendered semibold, followed by a space and [rest] in the regular
 * weight when [rest] isn't empty.
 */
fun boldLead(bold: String, rest: String): AnnotatedString = buildAnnotatedString {
    // pop() ends the semibold style before the space, so the space and [rest] stay regular.
    pushStyle(SpanStyle(fontWeight = FontWeight.SemiBold))
    append(bold)
    pop()
    // An empty [rest] adds no trailing space.
    if (rest.isNotEmpty()) {
        append(' ')
        append(rest)
    }
}

/**
 * Draws [text] in [spec]'s font. The word-fit state decides the shown text, scale, wrapping and
 * line count.
 */
@Composable
fun TikramRichText(
    text: AnnotatedString,
    spec: TextSpec,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    textAlign: TextAlign? = null,
    maxLines: Int = Int.MAX_VALUE,
    style: TextStyle = LocalTextStyle.current
) {
    // Same fallback as material3 Text: the explicit color, then the
    // style's color, then [LocalContentColor]. [BasicText] has no such
    // fallback of its own.
    val resolvedColor = if (color != Color.Unspecified) {
        color
    } else if (style.color != Color.Unspecified) {
        style.color
    } else {
        LocalContentColor.current
    }

    // The fit is keyed on the plain characters only, so span changes alone don't reset it.
    val fit = rememberWordFit(text.text, spec.size, maxLines)

    val shown = fit.shown(text)
    // At scale 0.9, a 20sp size with 28sp line height becomes 18sp on 25.2sp.
    val baseStyle = style.merge(
        TextStyle(
            color = resolvedColor,
            // Size and line height are scaled together when the text is
            // shrunk to fit.
            fontSize = if (fit.scale == 1f) spec.size else spec.size * fit.scale,
            fontWeight = FontWeight(spec.weight),
            fontFamily = fontFamilyFor(spec.family),
            // Latin tracking is not applied to Arabic text.
            letterSpacing = if (isArabic(text.text)) 0.sp else spec.trackingLatin.sp,
            textAlign = textAlign ?: TextAlign.Unspecified,
            lineHeight = if (fit.scale == 1f) spec.lineHeight else spec.lineHeight * fit.scale,
            hyphens = Hyphens.None,
            lineBreak = getUnbrokenLineBreak()
        )
    )
    val wrapper = modifier.wordFit(fit, text.text)
    // Remembered so BasicText keeps the same callback while fit, text and
    // shown are unchanged.
    val onTextLayout = remember(fit, text, shown) {
        { layoutResult: TextLayoutResult ->
            fit.onLayout(text.text, firstWordSplit(layoutResult, shown.text))
        }
    }
    // softWrap and maxLines come from [fit], not straight from the parameter.
    BasicText(
        text = shown,
        modifier = wrapper,
        style = baseStyle,
        onTextLayout = onTextLayout,
        softWrap = fit.softWrap,
        maxLines = fit.lines(maxLines)
    )
}
