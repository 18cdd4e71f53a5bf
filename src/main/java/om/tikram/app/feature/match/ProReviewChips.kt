/*
 * Renders the translation controls for a review. ProReviewChips shows a globe icon and a tag for
 * the current state, then a link that asks the caller to flip it. TranslationLine shows a bordered
 * card saying whether the text was translated or is as written. Neither keeps state of its own:
 * the caller owns showOriginal and the note, and receives every change through the callback.
 */
package om.tikram.app.feature.match

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import om.tikram.app.R
import om.tikram.app.design.LinkText
import om.tikram.app.design.IconName
import om.tikram.app.design.TikramCard
import om.tikram.app.design.TikramColors
import om.tikram.app.design.TikramIcon
import om.tikram.app.design.TikramText
import om.tikram.app.design.TikramType
import om.tikram.app.design.ink2
import om.tikram.app.design.ink3
import om.tikram.app.design.LocalTikramColors

// Tag telling whether the original or the translated text is shown, followed by a link that toggles it.
@Composable
internal fun ProReviewChips(
    showOriginal: Boolean,
    onShowOriginalChange: (Boolean) -> Unit,
    colors: TikramColors,
) {
    // The Row and the LinkText below are emitted as siblings into the caller's layout, not wrapped
    // together; heightIn keeps the tag row at least 40dp tall.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        modifier = Modifier.heightIn(min = 40.dp),
    ) {
        TikramIcon(IconName.globe, tint = colors.ink3, size = 16.dp)
        TikramText(
            stringResource(if (showOriginal) R.string.mtr_original_tag else R.string.mtr_translated_tag),
            style = TikramType.labelMedium,
            color = colors.ink3,
        )
    }
    // The link names the opposite of the tag's state; the card's state holds the flip.
    LinkText(
        text = stringResource(if (showOriginal) R.string.mtr_show_translation else R.string.mtr_show_original),
        onClick = { onShowOriginalChange(!showOriginal) },
    )
}

/**
 * Draws nothing for None. Translated fills languageName into the line, and every other note falls
 * to the as-written text, so languageName is then ignored.
 */
@Composable
internal fun TranslationLine(
    note: TranslationNote,
    languageName: String,
) {
    if (note == TranslationNote.None) return
    val colors = LocalTikramColors.current
    TikramCard(shape = 14.dp, showBorder = true, horizontalPadding = 16.dp, verticalPadding = 12.dp) {
        Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The Row aligns to the top, so the 2dp padding sets the icon a little lower than the
            // text's top edge.
            TikramIcon(IconName.globe, tint = colors.primary, size = 18.dp, modifier = Modifier.padding(top = 2.dp))
            val text = when (note) {
                TranslationNote.Translated -> stringResource(R.string.mtr_translated_line, languageName)
                else -> stringResource(R.string.mtr_as_written_line)
            }
            // weight(1f) gives the text all the width the icon leaves, so long lines wrap beside
            // the icon.
            TikramText(
                text = text,
                style = TikramType.bodySmall,
                color = colors.ink2,
                modifier = Modifier.weight(1f),
            )
        }
    }
}
