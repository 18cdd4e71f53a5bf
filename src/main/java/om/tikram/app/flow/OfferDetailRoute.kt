/*
 * Builds the offer detail screen for the current round and wires its actions. `OfferDetailRoute`
 * picks the chosen offer, or the first sorted one, and maps its price, diagnosis, validity and
 * technician fields into an `OfferDetailUiState`. Taps go back to `FlowModel` for payment, the
 * unavailable-offer path, the pro profile or reviews. The reviews helpers store the technician id
 * on the shared model before navigating to `mt-reviews`, and `reviewsBackToOffer` returns null
 * when the previous route is already `mt-offer-detail`.
 */
package om.tikram.app.flow

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import om.tikram.app.R
import om.tikram.app.data.repo.Remote
import om.tikram.app.design.GhostButton
import om.tikram.app.design.WhyReason
import om.tikram.app.design.carriedServiceFeeBaisa
import om.tikram.app.design.formatOmr
import om.tikram.app.feature.match.OfferDetailScreen
import om.tikram.app.feature.match.OfferDetailUiState

/** Route to return to from the reviews screen; null when the previous screen already is the offer detail. */
internal fun reviewsBackToOffer(previousRoute: String?): String? =
    if (previousRoute == "mt-offer-detail") null else "mt-offer-detail"

/** Opens the technician's public review list; does nothing without a usable technician id. */
internal fun openTechnicianReviews(model: FlowModel, technicianId: String?, go: (String) -> Unit) {
    // A null, empty or whitespace-only id returns here, so nothing is stored on the model and no
    // navigation happens.
    val techId = technicianId?.takeIf { it.isNotBlank() } ?: return
    // The id is written to the shared model before `go`, so it is already in place when the route
    // changes.
    model.reviewTechnicianId = techId
    go("mt-reviews")
}

/** Detail screen of the chosen offer (or the round's first one): hero, price block, why rows, notes
 *  and the action bar that starts payment. */
@Composable
internal fun OfferDetailRoute(model: FlowModel, back: () -> Unit, go: (String) -> Unit) {
    val remote = rememberRound(model)
    val now = rememberMinuteNow()
    // The round is rendered only once it is available; the retry action calls `model.retry()`.
    RemoteContent(remote, onRetry = { model.retry() }) { round ->
        val offers = sortedOffers(round)
        // If `chosenOfferId` is null or matches no offer, the first sorted offer is shown; an
        // empty list gives null and falls to the missing-state branch.
        val offer = offers.firstOrNull { it.id == model.chosenOfferId } ?: offers.firstOrNull()
        if (offer != null) {
            val name = techName(offer)
            val technician = offer.technician
            // Holds every offer except the displayed one; its size and the first three avatars
            // feed `otherOffers` and `otherAvatars`.
            val alternatives = offers.filter { it.id != offer.id }
            val total = offer.totalBaisa
            val carriedFee = carriedServiceFeeBaisa(offer.serviceFeeBaisa)
            // `expired` reflects the server status only, while `selectable` is also judged against
            // `now`, so an offer can be unselectable without being server-expired.
            val expired = OfferValidity.serverExpired(offer.status)
            val selectable = OfferStep.selectable(offer, now)
            val (validityText, atRisk) = validityCopy(offer, model.language)
            val sameVisitRows = sameVisitOfferRows(offer, model.language)
            // `expired` in the UI state is `!selectable`, so it covers both cases, while
            // `canAccept` depends only on a known total; `insured` is always false here.
            val uiOffer = OfferDetailUiState(
                offerId = offer.id,
                firstName = firstName(name),
                name = name,
                company = merchantDisplayName(offer.merchantName),
                avatar = avatarFor(technician),
                category = model.category.orEmpty(),
                star = offerDetailReviewLabel(offer),
                idVerified = "id_verified" in (technician?.badges ?: emptyList()),
                insured = false,
                why = customerWhy(offer.why, model.customerOfferedSlots, stringResource(R.string.mtd_why_closest))
                    .map { WhyReason(whyIcon(it.code), AnnotatedString(it.text.orEmpty())) },
                slot = offeredSlotLabel(offer.earliestWindow, model.language),
                slotSub = distanceLabel(offer).orEmpty(),
                price = total.formatOmr(),
                priceSub = if (offer.priceBaisa != null && carriedFee != null) {
                    // The breakdown appears only when both the base price and the carried service
                    // fee are known; otherwise `priceSub` is an empty string.
                    stringResource(
                        R.string.flow_price_sub,
                        offer.priceBaisa.formatOmr(),
                        carriedFee.formatOmr(),
                    )
                } else {
                    ""
                },
                diagnosisLine = if (offer.kind == "diagnosis_visit" && offer.visitFeeBaisa != null) {
                    // Only diagnosis visits that have a visit fee get a line, and only for the
                    // three known rules; any other rule yields null.
                    when (offer.diagnosisRule) {
                        "small_fix_included" -> stringResource(R.string.diagnosis_card_small_fix, offer.visitFeeBaisa.formatOmr())
                        "separate" -> stringResource(R.string.diagnosis_card_separate, offer.visitFeeBaisa.formatOmr())
                        "credited" -> stringResource(R.string.diagnosis_card_credited, offer.visitFeeBaisa.formatOmr())
                        else -> null
                    }
                } else {
                    null
                },
                visitOnlyLine = if (offer.kind == "diagnosis_visit") {
                    // Unlike `diagnosisLine`, this line appears for every diagnosis visit, even
                    // when the visit fee is missing.
                    stringResource(R.string.diagnosis_visit_only)
                } else {
                    null
                },
                otherOffers = alternatives.size,
                otherAvatars = alternatives.take(3).map { avatarFor(it.technician) },
                expired = !selectable,
                canAccept = total != null,
                note = offer.notes,
                licence = offerLicence(model, offer.licenceStatement),
                validity = validityText,
                endsSoon = atRisk,
                guarantee = proGuaranteeCopy(offer.guaranteeDays),
                sameVisit = sameVisitRows.map { it.first to it.second.formatOmr() },
                sameVisitFee = sameVisitVisitFee(offer, sameVisitRows)?.formatOmr(),
            )
            // Both `onWhy` and `onBack` return via `back`; the pro profile arms the offer concern
            // on the model before navigating.
            OfferDetailScreen(
                uiOffer,
                onBack = back,
                onPay = {
                    when {
                        // A server-expired offer and one that is no longer selectable are reported differently.
                        expired -> model.offerUnavailable(reasonStale = false, reasonExpired = true)
                        !selectable -> model.offerUnavailable(reasonStale = false)
                        // Checked last, after both unavailable cases; with a null total no branch
                        // matches and the tap does nothing. Navigation to `pay-accept` is handed
                        // to `payFor` as its callback.
                        total != null -> model.payFor(PayTarget.ForOffer(offer)) { go("pay-accept") }
                    }
                },
                onWhy = back,
                onOpenReviews = {
                    openTechnicianReviews(model, offer.technician?.id, go)
                },
                onOpenPro = {
                    armOfferConcern(model, offer, offer.technician?.id, model.category, avatarFor(offer.technician))
                    go("mt-pro-profile")
                },
            )
        } else {
            // No offer to show: a missing-state screen with a way back.
            StatusScreen(
                Remote.Loading,
                null,
                true,
                actions = { GhostButton(stringResource(R.string.sh_control_back), back) },
                missingTitle = stringResource(R.string.p0_missing_title),
                missingBody = stringResource(R.string.p0_missing_body),
            )
        }
    }
}
