/*
 * Renders the body of an offer card inside a Compose column from an OfferCardState. The caller
 * supplies the status label, pill kind and icon; they are not derived here. A header row and
 * optional rating, note and licence come first, then a when over the status chooses the trailing
 * rows. A null onAnswer hides the answer chips, while onRating is handed to the rating chip
 * unchanged.
 */
package om.tikram.app.design

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Body of an offer card: header row with status pill, optional rating, note and licence,
// then the rows that depend on the offer's status.
@Composable
internal fun ColumnScope.offerCardContent(state: OfferCardState, colors: TikramColors,
    onAnswer: ((String) -> Unit)?,
    statusLabel: String, statusKind: PillKind, statusIcon: IconName, onRating: (() -> Unit)?, pickLabel: String,
) {
            // For a declined offer with a reason, the subtitle joins company and reason with a
            // middle dot, so company "X" and reason "Y" give "X · Y". Every other case shows the
            // company alone.
            ProRow(state.name, (if (state.status == OfferStatus.Declined && state.reason != null) "${state.company} · ${state.reason}" else state.company), state.avatar, avatarSize = 52.dp, radius = 16.dp) {
                Pill(statusLabel, kind = statusKind, icon = statusIcon, height = 34.dp)
            }

            // The rating chip appears only when star is set; a null onRating still shows the chip.
            if (state.star != null) ChipRow(Modifier.padding(top = 8.dp)) {
                Chip(state.star, icon = IconName.star, onClick = onRating)
            }

            if (state.note != null) TikramText(state.note, TikramType.bodyMedium, Modifier.padding(top = 8.dp), colors.ink)
            if (state.licence != null) TikramText(state.licence, TikramType.bodySmall, Modifier.padding(top = 8.dp), colors.ink2)

            when (state.status) {
                // A waiting offer has no details yet, so a 12dp placeholder bar at 55% width
                // stands in for them.
                OfferStatus.Waiting -> Skeleton(Modifier.padding(top = 12.dp).fillMaxWidth(0.55f).height(12.dp))

                OfferStatus.Accepts, OfferStatus.Expired -> {
                    ChipRow(Modifier.padding(top = 12.dp)) {
                        // Expired offers share this chip layout but never get the pick pill, which
                        // also requires the Accepts status.
                        if (state.pick && state.status == OfferStatus.Accepts) Pill(pickLabel, kind = PillKind.Honey, icon = IconName.star, height = 34.dp)
                        state.price?.let { Pill(it, kind = PillKind.Teal, height = 34.dp, large = true) }
                        state.slot?.let { Pill(it, kind = PillKind.Neutral, icon = IconName.clock, height = 34.dp, large = true) }
                        state.distance?.let { Pill(it, kind = PillKind.Neutral, icon = IconName.pin, height = 34.dp, large = true) }
                    }
                    // Null or blank validity and guarantee texts are skipped, and each is capped
                    // at three lines. Validity turns to the warn colour when endsSoon is true.
                    if (!state.validity.isNullOrBlank()) TikramText(state.validity, TikramType.bodySmall, Modifier.padding(top = 8.dp), if (state.endsSoon) colors.warn else colors.ink3, maxLines = 3)
                    if (!state.guarantee.isNullOrBlank()) TikramText(state.guarantee, TikramType.bodySmall, Modifier.padding(top = 8.dp), colors.ink, maxLines = 3)
                }

                // The pro's question, an optional relay line and one-tap answer chips.
                OfferStatus.Asks -> {
                    if (state.question != null) {
                        TikramText("“${state.question}”", TikramType.titleMedium,
                            Modifier.padding(top = 12.dp), colors.ink)
                    }
                    if (state.relay != null) TikramText(state.relay, TikramType.bodySmall,
                        Modifier.padding(top = 4.dp), colors.ink3)
                    // Chips need both a non-empty answer list and a handler. Each chip passes its
                    // own answer text back to onAnswer.
                    if (state.answers.isNotEmpty() && onAnswer != null) {
                        ChipRow(Modifier.padding(top = 10.dp)) {
                            for (a in state.answers) Chip(a, style = ChipStyle.Ghost, onClick = { onAnswer(a) })
                        }
                    }
                }

                // Declined adds no rows here, because its reason already shows in the header
                // subtitle.
                OfferStatus.Declined -> Unit
            }
}
