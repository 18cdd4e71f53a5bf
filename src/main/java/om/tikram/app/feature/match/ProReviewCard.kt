/*
 * Renders one review as a card: a header with stars and date, an optional trade pill, then a body
 * chosen from three cases. With no text it shows a stars-only message. With text but no original
 * it shows the text as is. With both, a local showOriginal flag, flipped by the chips, switches
 * between translation and original, and the original is laid out in its own direction via
 * originalRtl.
 */
package om.tikram.app.feature.match

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import om.tikram.app.R
import om.tikram.app.design.ChipRow
import om.tikram.app.design.LocalTikramColors
import om.tikram.app.design.TikramCard
import om.tikram.app.design.TikramText
import om.tikram.app.design.TikramType
import om.tikram.app.design.ink
import om.tikram.app.design.ink2
import om.tikram.app.design.ink3

@Composable
internal fun ProReviewCard(row: ProReviewUi, modifier: Modifier = Modifier) {
    val colors = LocalTikramColors.current
    // Whether the original text is shown instead of the translation; reset per review.
    var showOriginal by remember(row.id) { mutableStateOf(false) }
    TikramCard(modifier = modifier, padding = 16.dp, radius = 14.dp) {
        // Header: star rating and trailing date.
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            StarRow(rating = row.rating, size = 18.dp)
            // The weighted spacer takes the free width, pushing the date to the trailing edge,
            // which is the left edge in RTL.
            Spacer(modifier = Modifier.weight(1f))
            TikramText(
                text = row.date,
                type = TikramType.bodySmall,
                color = colors.ink3,
                textAlign = TextAlign.End,
                maxLines = 2,
            )
        }
        // The pill needs both fields, so a category without a label, or the reverse, shows
        // nothing.
        if (row.category != null && row.tradeLabel != null) {
            TradePill(
                category = row.category,
                label = row.tradeLabel,
                modifier = Modifier.padding(top = 8.dp),
            )
        }
        when {
            // Checking text first means a review with an original but no text still gets the
            // stars-only message and no toggle.
            row.text == null ->
                TikramText(
                    text = stringResource(R.string.mtr_stars_only),
                    type = TikramType.bodyMedium,
                    color = colors.ink3,
                    modifier = Modifier.padding(top = 8.dp),
                )
            row.original == null ->
                // No original text: render in the app layout direction.
                TikramText(
                    text = row.text,
                    type = TikramType.bodyLarge,
                    color = colors.ink,
                    modifier = Modifier.padding(top = 8.dp),
                )
            else -> {
                // Example: in an RTL app with showOriginal true and originalRtl false, the text is
                // laid out Ltr; while the translation shows, it inherits the app direction.
                val direction = when {
                    !showOriginal -> LocalLayoutDirection.current
                    row.originalRtl -> LayoutDirection.Rtl
                    else -> LayoutDirection.Ltr
                }
                // Only the text sits inside the provider, so the chip row below keeps the app
                // layout direction.
                CompositionLocalProvider(LocalLayoutDirection provides direction) {
                    TikramText(
                        text = if (showOriginal) row.original else row.text,
                        type = TikramType.bodyLarge,
                        color = if (showOriginal) colors.ink2 else colors.ink,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 8.dp),
                    )
                }
                // The chips exist only in this branch, so the toggle appears only when both text
                // and original are present.
                ChipRow(modifier = Modifier.padding(top = 2.dp)) {
                    ProReviewChips(
                        showOriginal = showOriginal,
                        onShowOriginalChange = { showOriginal = it },
                        colors = colors,
                    )
                }
            }
        }
    }
}
