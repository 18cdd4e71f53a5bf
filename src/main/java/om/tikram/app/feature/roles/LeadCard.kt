/*
 * Draws one tappable lead as a rounded card: a trade tile and up to three text lines, then a row
 * with the money text, an optional countdown ring and an open button. Tapping the card and
 * pressing the button both call the same onOpen callback. Price and earn text are built into one
 * styled string for normal font sizes, or handed to LeadPriceEarnFlow above the row when
 * isLargeFont() is true. Nothing is stored between recompositions; every piece is derived from the
 * NewLeadUi passed in.
 */
package om.tikram.app.feature.roles

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import om.tikram.app.R
import om.tikram.app.design.TikramCard
import om.tikram.app.design.TikramRichText
import om.tikram.app.design.TikramText
import om.tikram.app.design.TikramType
import om.tikram.app.design.ink
import om.tikram.app.design.ink2
import om.tikram.app.design.isLargeFont
import om.tikram.app.design.localTikramColors

/** One new-lead card in the feed. */
@Composable
fun LeadCard(lead: NewLeadUi, onOpen: () -> Unit, modifier: Modifier = Modifier) {
    val colors = localTikramColors.current
    // The accessibility text for the ring is looked up only when a countdown exists, so
    // CountdownRing gets null otherwise; stringResource has to be called here in composable scope,
    // outside the card's content lambda.
    val countdownDesc = lead.countdown?.let { stringResource(R.string.rl_left, it) }
    TikramCard(
        onClick = onOpen,
        radius = 14.dp,
        padding = 12.dp,
        modifier = modifier,
    ) {
        // Title block: trade tile beside the job summary.
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            TradeTile(lead.category)
            Column(modifier = Modifier.weight(1f)) {
                TikramText(
                    lead.title,
                    TikramType.titleMedium,
                    color = colors.ink,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // The summary line is optional and takes no space when null, while the sub line
                // below always renders.
                lead.summary?.let {
                    TikramText(
                        it,
                        TikramType.bodyMedium,
                        color = colors.ink,
                        maxLines = 3,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                TikramText(
                    lead.sub,
                    TikramType.bodySmall,
                    color = colors.ink2,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }

        // One AnnotatedString, price first, then the earn label.
        val priceText = lead.price
        val earnText = lead.earn
        val priceEarn = buildAnnotatedString {
            // Each part is added only when present, so the string can be price alone, price plus
            // earn, or, if only earn is set, earn with a leading space.
            if (priceText != null) {
                withStyle(SpanStyle(fontWeight = FontWeight.SemiBold)) { append(priceText) }
            }
            if (earnText != null) {
                // The separator space and the "· " prefix keep the earn label visually apart from
                // the price, for example "OMR 12 · earn 3".
                append(" ")
                withStyle(
                    SpanStyle(
                        color = colors.success,
                        fontSize = 12.5.sp,
                        fontWeight = FontWeight.SemiBold,
                    ),
                ) { append("· $earnText") }
            }
        }

        // Meta line (money) + countdown ring + action button; at large font scale the money moves above.
        val largeFont = isLargeFont()
        // In either layout, earn is shown only alongside a price; a lead with earn but no price
        // shows no money text.
        if (largeFont && priceText != null) {
            LeadPriceEarnFlow(priceText, earnText, modifier = Modifier.padding(top = 6.dp))
        }
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // At normal scale the money takes the remaining width with weight 1f and pushes the
            // ring and button to the end.
            if (!largeFont && priceText != null) {
                TikramRichText(priceEarn, TikramType.bodyMedium, modifier = Modifier.weight(1f), color = colors.ink)
            } else {
                // When there is no inline money, the weighted spacer keeps the ring and button
                // right-aligned.
                Spacer(Modifier.weight(1f))
            }
            // The ring is skipped entirely without a countdown, so fraction and urgent are then
            // unused.
            if (lead.countdown != null) {
                CountdownRing(lead.countdown, lead.fraction, lead.urgent, description = countdownDesc)
            }
            // The button repeats the card's own click action.
            SmallHoneyButton(stringResource(R.string.rl_open), onOpen)
        }
    }
}
