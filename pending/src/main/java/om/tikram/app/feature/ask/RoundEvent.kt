package om.tikram.app.feature.ask

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import om.tikram.app.R
import om.tikram.app.design.Bubble
import om.tikram.app.design.OfferCard

// Shows a round's line as a bubble and, when present, its offer card; the card only reacts
// to taps when the round opens.
@Composable
private fun RoundEvent(round: RoundEventUi, onRound: (RoundEventUi) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
        // Drawn as not mine; with neither a line nor an offer, the column stays empty.
        round.line?.let { Bubble(text = it, mine = false) }
        round.offer?.let { offer ->
            val tap = if (round.opens) ({ onRound(round) }) else null
            // The badge shows the round's status label whether or not the card takes taps, so a
            // round that doesn't open still shows its state.
            OfferCard(
                offer = offer,
                onClick = tap,
                ctaLabel = stringResource(R.string.mto_pick),
                badge = round.statusLabel)
        }
    }
}
