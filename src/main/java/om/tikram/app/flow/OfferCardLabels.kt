package om.tikram.app.flow

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import kotlin.collections.listOfNotNull
import om.tikram.app.R
import om.tikram.app.data.model.InviteRound
import om.tikram.app.data.model.Job
import om.tikram.app.data.model.Offer
import om.tikram.app.design.OfferCardState
import om.tikram.app.design.OfferStatus
import om.tikram.app.design.formatOmr
import om.tikram.app.feature.ask.RoundEventUi
import om.tikram.app.feature.onboarding.LicenceStatement

internal fun techName(offer: Offer): String =
    proDisplayName(offer.technician?.displayName, offer.merchantName)

/**
 * The line under a pro's name — star rating and how many jobs.
 * Null when the pro has reviews but no rating that can be shown.
 * [jobsInTrade] is the pro's job count in this trade.
 */
@Composable
internal fun proReviewLabel(rating: Double?, jobsInTrade: Int?): String? {
    val shown = displayableProRating(rating)
    return when {
        // The no-reviews cases come before the rating case; a null job count counts as zero here.
        proHasNoReviews(rating) && (jobsInTrade == null || jobsInTrade == 0) ->
            stringResource(R.string.flow_new_on_tikram)
        proHasNoReviews(rating) && jobsInTrade != null && jobsInTrade > 0 ->
            stringResource(R.string.flow_no_reviews_jobs, jobsInTrade)
        // A shown rating with an unknown job count reads as zero jobs.
        shown != null -> stringResource(R.string.flow_star, shown.toString(), jobsInTrade ?: 0)
        else -> null
    }
}

/**
 * The review line for the offer detail sheet; the empty string when there is
 * no review line to show.
 */
@Composable
internal fun offerDetailReviewLabel(offer: Offer): String =
    proReviewLabel(offer.technician?.rating, offer.technician?.jobsInTrade) ?: ""

/** The licence/statement line for an offer card, or null when we show nothing. */
@Composable
internal fun offerLicence(m: FlowModel, offerLicence: String?): String? =
    when (val c = LicenceStatement.card(
        m.category, m.askProblemPath, offerLicence, listOfNotNull(m.askTrade, m.askGroup),
    )) {
        // Hidden drops the line entirely, while Unstated still shows an explicit "no licence"
        // line.
        LicenceStatement.Card.Hidden -> null
        LicenceStatement.Card.Unstated -> stringResource(R.string.mto_lic_none)
        is LicenceStatement.Card.Stated -> stringResource(R.string.mto_lic, c.words)
    }

/**
 * One in-chat round event, shaped for the timeline — null when it names a round
 * other than the given one or an offer that round does not hold.
 */
@Composable
internal fun roundEventUi(
    model: FlowModel,
    row: DescribeRow.Round,
    round: InviteRound?,
): RoundEventUi? {
    round ?: return null
    // Events from an earlier or other round are not drawn against this round's offers.
    if (round.id != row.roundId) return null
    // A cancelled round needs no offer, so it returns before the offer lookup and shows even when
    // the row names no offer.
    if (row.code == "round_cancelled") {
        return RoundEventUi(
            key = row.messageId,
            line = stringResource(R.string.p0_mti_closed),
        )
    }
    // An event naming an offer this round does not hold is dropped rather than shown without a
    // card.
    val offer = round.offers.firstOrNull { it.id == row.offerId } ?: return null
    val chosen = row.code == "offer_chosen"
    // pickId is null, so no card in the chat timeline is marked recommended.
    val card = offerCard(offer, pickId = null, language = model.language,
                         licence = offerLicence(model, offer.licenceStatement))
    val headline = when {
        chosen -> stringResource(R.string.mt_round_you_chose)
        else -> null
    }
    // Only an accepted offer of the current, still open round can be acted on.
    val onTap = !chosen && !round.finished && round.id == model.roundId &&
                card.status == OfferStatus.Accepts
    return RoundEventUi(
        key = row.messageId,
        line = headline,
        offer = card,
        statusLabel = offerStatusLabel(card.status),
        opens = onTap,
    )
}

/** The in-chat repeat confirmation, resolved against the session's jobs. */
@Composable
internal fun repeatEventUi(row: DescribeRow.Repeat, job: Job?, language: String): RoundEventUi? {
    val r = repeatBooked(row, job, language) ?: return null
    // The dated wording is used only when the booking has a time.
    val text = r.time?.let { stringResource(R.string.mt_repeat_booked_when, r.pro, it) }
        ?: stringResource(R.string.mt_repeat_booked, r.pro)
    return RoundEventUi(key = row.messageId, line = text)
}

@Composable
internal fun offerStatusLabel(status: OfferStatus): String = stringResource(when (status) {
    OfferStatus.Accepts -> R.string.mto_st_accepts
    OfferStatus.Declined -> R.string.mto_st_declined
    OfferStatus.Asks -> R.string.mto_st_asks
    OfferStatus.Waiting -> R.string.mto_st_waiting
    OfferStatus.Expired -> R.string.mto_st_expired
})

@Composable
internal fun offerCard(offer: Offer, pickId: String?, language: String, licence: String?): OfferCardState {
    val (validity, endsSoon) = validityCopy(offer, language)
    // Price prefers priceBaisa and falls back to totalBaisa; a blank slot label becomes null.
    return OfferCardState(
        id = offer.id,
        name = techName(offer),
        company = merchantDisplayName(offer.merchantName),
        avatar = avatarFor(offer.technician),
        status = when {
            // Expiry is checked first, so a server-expired offer shows as Expired whatever its
            // other status; any status not matched below, including null, shows as Accepts.
            OfferValidity.serverExpired(offer.status) -> OfferStatus.Expired
            offer.status == "declined" || offer.status == "rejected" -> OfferStatus.Declined
            offer.status == "asked" || offer.status == "question" -> OfferStatus.Asks
            else -> OfferStatus.Accepts
        },
        price = formatOmr(offer.priceBaisa ?: offer.totalBaisa),
        slot = offeredSlotLabel(offer.earliestWindow, language)
                        .takeIf { it.isNotBlank() }?.toString(),
        distance = distanceLabel(offer),
        pick = offer.id == pickId,
        note = offer.notes,
        guarantee = proGuaranteeCopy(offer.guaranteeDays),
        star = offer.technician?.let { proReviewLabel(it.rating, it.jobsInTrade) },
        licence = licence,
        validity = validity,
        endsSoon = endsSoon,
    )
}

/** The pro's guarantee line — null when no guarantee days are offered. */
@Composable
internal fun proGuaranteeCopy(days: Int?): String? =
    days?.takeIf { it > 0 }?.let { pluralStringResource(R.plurals.flow_pro_guarantee, it, it) }
