package om.tikram.app.design

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.unit.dp
import kotlin.math.ceil
import kotlin.math.floor

/**
 * The scroll offset that keeps the caret line in view, as a pure function of
 * the caret line's pixel bounds and the scroll state:
 *  - caret below the last visible line -> scroll so the line ends in view;
 *  - caret above the first -> scroll so the line starts in view;
 *  - otherwise the current scroll stays.
 *
 * The result is clamped to `0..maxScroll` so it is always a legal scroll
 * offset, even when no offset can fully show the caret line.
 *
 * A non-positive [viewport] means the field has not been measured yet: the
 * clamped current scroll is returned.
 */
internal fun caretScrollTarget(
    scroll: Int,
    viewport: Int,
    top: Int,
    bottom: Int,
    maxScroll: Int,
): Int {
    // A negative maxScroll is lifted to zero because coerceIn throws when its lower bound exceeds
    // its upper one.
    val ceiling = maxScroll.coerceAtLeast(0)
    if (viewport <= 0) return scroll.coerceIn(0, ceiling)
    val target = when {
        bottom > scroll + viewport -> bottom - viewport
        top < scroll -> top
        else -> scroll
    }
    return target.coerceIn(0, ceiling)
}

/**
 * A multi-line text field whose height stays between [minLines] and
 * [maxLines] lines and whose content scrolls inside its own bounds once it
 * overflows. The caret line is kept visible while typing.
 *
 * maxHeight carries an extra 1.dp of headroom. Each line is laid out without
 * font padding and with proportional line-height alignment, so the line
 * count maps onto the height bounds.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun GrowingField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    minLines: Int = 3,
    maxLines: Int = 6,
    textStyle: TextStyle = LocalTextStyle.current,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    cursorBrush: Brush? = null,
) {
    val density = LocalDensity.current
    val inspecting = LocalInspectionMode.current
    val lines = minLines.coerceAtLeast(1)
    val cap = maxLines.coerceAtLeast(lines)
    // A line height that is not in sp falls back to bodyLarge, so it can be multiplied and
    // converted to dp. Example: 24.sp over 3 lines gives 72.sp.
    val singleLine = textStyle.lineHeight.takeIf { it.isSp } ?: TikramType.bodyLarge.lineHeight
    val minHeight = with(density) { (singleLine * lines).toDp() }
    val maxHeight = with(density) { (singleLine * cap).toDp() } + 1.dp
    val style = textStyle.copy(
        platformStyle = PlatformTextStyle(includeFontPadding = false),
        lineHeightStyle = LineHeightStyle(
            alignment = LineHeightStyle.Alignment.Proportional,
            trim = LineHeightStyle.Trim.None,
        ),
    )
    val scroll = rememberScrollState()
    val reveal = remember { BringIntoViewRequester() }
    var field by remember { mutableStateOf(TextFieldValue(value, TextRange(value.length))) }
    // The caret moves to the end only when the caller's text differs, so echoed edits keep the
    // user's selection.
    if (field.text != value) field = TextFieldValue(value, TextRange(value.length))
    var caret by remember { mutableStateOf<Rect?>(null) }
    // This is keyed on viewport and maxValue as well, because they change after the caret rect
    // arrives as the field grows.
    LaunchedEffect(caret, scroll.viewportSize, scroll.maxValue, inspecting) {
        if (inspecting) return@LaunchedEffect
        val cursor = caret ?: return@LaunchedEffect
        val viewport = scroll.viewportSize
        if (viewport <= 0) return@LaunchedEffect
        val scrolled = caretScrollTarget(
            scroll = scroll.value,
            viewport = viewport,
            top = floor(cursor.top).toInt(),
            bottom = ceil(cursor.bottom).toInt(),
            maxScroll = scroll.maxValue,
        )
        if (scrolled != scroll.value) {
            scroll.scrollTo(scrolled)
        }
        // The caret line relative to the viewport after scrolling, cut to
        // the part that is actually visible.
        val top = (cursor.top - scrolled).coerceIn(0f, viewport.toFloat())
        val bottom = (cursor.bottom - scrolled).coerceIn(0f, viewport.toFloat())
        // An empty clipped rect means nothing of the line is visible, so there is nothing to
        // request.
        if (bottom > top) {
            reveal.bringIntoView(Rect(cursor.left, top, cursor.right, bottom))
        }
    }
    BasicTextField(
        value = field,
        onValueChange = {
            field = it
            if (it.text != value) onValueChange(it.text)
        },
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = minHeight, max = maxHeight)
            .bringIntoViewRequester(reveal)
            .verticalScroll(scroll),
        textStyle = style,
        keyboardOptions = keyboardOptions,
        minLines = lines,
        // The height is bounded by maxHeight; the field scrolls instead of
        // limiting the line count.
        maxLines = Int.MAX_VALUE,
        cursorBrush = cursorBrush ?: SolidColor(LocalTikramColors.current.primary),
        enabled = enabled,
        onTextLayout = {
            if (!inspecting) {
                // The selection is clamped to the laid-out text, because getCursorRect rejects
                // offsets beyond it.
                caret = it.getCursorRect(field.selection.end.coerceIn(0, it.layoutInput.text.length))
            }
        },
    )
}
