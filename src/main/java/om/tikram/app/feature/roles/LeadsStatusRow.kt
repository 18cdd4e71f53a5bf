/*
 * Two composables build lead-list cards from the Tikram design primitives. StatusRow lays out a
 * clickable card holding a trade tile, a text column and a trailing slot supplied by the caller.
 * EmptyLeads shows a dashed placeholder card with centered text.
 */
package om.tikram.app.feature.roles

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import om.tikram.app.design.LocalTikramColors
import om.tikram.app.design.TikramCard
import om.tikram.app.design.TikramSizes
import om.tikram.app.design.TikramText
import om.tikram.app.design.TikramType
import om.tikram.app.design.ink
import om.tikram.app.design.ink2

/** Tappable card row: trade tile, title, optional subtitle and trailing content. */
@Composable
internal fun StatusRow(category: String, title: String, sub: String, onOpen: () -> Unit, trailing: @Composable () -> Unit) {
    val c = LocalTikramColors.current
    TikramCard(radius = 14.dp, padding = 12.dp, onClick = onOpen) {
        // heightIn with TikramSizes.touchMin keeps the row at least the design's minimum touch
        // height, even when only a one-line title is shown.
        Row(modifier = Modifier.heightIn(min = TikramSizes.touchMin), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            TradeTile(category)
            // weight(1f) gives the text column all the width left after the tile, so long titles
            // are ellipsized instead of pushing past the card.
            Column(modifier = Modifier.weight(1f)) {
                TikramText(title, style = TikramType.titleMedium, color = c.ink, maxLines = 2, overflow = TextOverflow.Ellipsis)
                // A blank or whitespace-only sub is skipped entirely, so no empty line is
                // reserved. The spacer below still separates the text from the trailing content.
                if (sub.isNotBlank()) TikramText(sub, style = TikramType.bodySmall, color = c.ink2, maxLines = 2, overflow = TextOverflow.Ellipsis)
                Spacer(Modifier.height(6.dp))
                trailing()
            }
        }
    }
}

/**
 * Placeholder for an empty list of leads: a dashed card with its text centered across the full
 * width.
 */
@Composable
internal fun EmptyLeads(text: String) {
    val c = LocalTikramColors.current
    TikramCard(radius = 16.dp, dashed = true, padding = 20.dp) {
        TikramText(text, style = TikramType.bodyMedium, color = c.ink2, modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center)
    }
}
