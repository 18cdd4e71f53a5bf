package om.tikram.app.flow

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import om.tikram.app.R
import om.tikram.app.data.model.InviteRound
import om.tikram.app.data.model.Offer

// The offer helpers the offers and offer-detail routes share. They stand in
// ComparisonOffersRoute.kt too, which waits in pending/ (another version of OffersRoute).

@Composable
internal fun validityCopy(offer: Offer, language: String): Pair<String?, Boolean> {
    val line = OfferValidity.serverLine(offer.status, offer.validUntil) ?: return null to false
    val text = when (line) {
        ValidityLine.Expired -> stringResource(R.string.flow_offer_expired)
        ValidityLine.Soon -> return null to false
        // An unparseable deadline hides the line instead of showing a broken date.
        ValidityLine.Until -> parseInstant(offer.validUntil)?.let {
            stringResource(R.string.flow_offer_until, muscatWeekTime(it, language))
        } ?: return null to false
    }
    return text to (line == ValidityLine.Soon)
}

/** Ranked offers first, lowest rank on top; unranked offers last, in their original order. */
internal fun sortedOffers(round: InviteRound): List<Offer> =
    round.offers.sortedWith { a, b -> (a.rank ?: Int.MAX_VALUE).compareTo(b.rank ?: Int.MAX_VALUE) }
