/*
 * Shows a card of repeat-booking offers and, after a won job, a control to propose the next
 * booking date. Offers are filtered to direct offers still in the "offered" state, and each row's
 * buttons pass that offer's id to onAccept or onDecline. For a won job, the proposed date is kept
 * as local state, starting 30 days after today. It moves in 30-day steps and goes to onPropose
 * with the job id.
 */
package om.tikram.app.feature.repeat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import om.tikram.app.R
import om.tikram.app.data.model.RepeatOffer
import om.tikram.app.design.BodyText
import om.tikram.app.design.GhostButton
import om.tikram.app.design.LocalTikramColors
import om.tikram.app.design.TikramCard
import om.tikram.app.design.TikramText
import om.tikram.app.design.TikramType
import om.tikram.app.design.TonalButton
import om.tikram.app.design.ink
import om.tikram.app.design.ink2
import om.tikram.app.feature.care.MuscatClock

// Lead section for repeat offers: the open direct-rebook offers (accept / decline)
// and, once a job is won, a control to propose the next direct request.
@Composable
fun RepeatLeadSection(
    offers: List<RepeatOffer>,
    wonJobId: String?,
    note: String?,
    today: String,
    onAccept: (String) -> Unit,
    onDecline: (String) -> Unit,
    onPropose: (String, String) -> Unit,
) {
    // The card is skipped only when both inputs are empty, so a list whose offers all fail the
    // filter still shows the card with just the note.
    if (offers.isEmpty() && wonJobId == null) return
    val ink = LocalTikramColors.current
    TikramCard(padding = 14.dp, gap = 12.dp) {
        BodyText(note ?: stringResource(R.string.rpt_note_pro), muted = true)
        // Offers of any other kind or status get no row and no buttons.
        offers.filter { it.kind == "direct" && it.status == "offered" }.forEach { offer ->
            TikramText(stringResource(R.string.rpt_due, offer.dueOn ?: ""), TikramType.bodyMedium, modifier = Modifier.padding(top = 8.dp), color = ink.ink)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TonalButton(stringResource(R.string.rpt_accept_direct), { onAccept(offer.id) })
                GhostButton(stringResource(R.string.rpt_decline), { onDecline(offer.id) })
            }
        }
        if (wonJobId != null) {
            // The keys reset the date to today plus 30 whenever wonJobId or today changes. One tap
            // of later gives today plus 60, and two taps of earlier from the start give today
            // minus 30, since no bound is applied.
            var due by remember(wonJobId, today) { mutableStateOf(MuscatClock.addDays(today, 30)) }
            TikramText(stringResource(R.string.rpt_proposal, due), TikramType.bodyMedium, modifier = Modifier.padding(top = 8.dp), color = ink.ink2)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                GhostButton(stringResource(R.string.rpt_earlier), { due = MuscatClock.addDays(due, -30) })
                GhostButton(stringResource(R.string.rpt_later), { due = MuscatClock.addDays(due, 30) })
            }
            // Sends the date as currently shown, including any earlier or later steps.
            TonalButton(stringResource(R.string.rpt_propose), { onPropose(wonJobId, due) })
        }
    }
}
