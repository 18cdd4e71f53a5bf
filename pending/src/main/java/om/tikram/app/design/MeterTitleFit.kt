package om.tikram.app.design

import androidx.compose.ui.text.AnnotatedString

/**
 * The title line as fitted for display. [visible] is the text to paint; [cutAt] is the offset
 * in the line where it was cut, or null. [scaledWords] maps a word's start offset to the scale
 * factor it is drawn at. [noVisibleFit] is set when no part of the line fits.
 */
internal data class MeterTitleFit(
    val visible: AnnotatedString,
    val cutAt: Int?,
    val scaledWords: Map<Int, Float>,
    val noVisibleFit: Boolean,
)
