/*
 * Shows the offers screen for one invite round. It loads the round through RemoteContent, which
 * gets a retry callback. Once loaded, it sorts the offers and picks one view: the detail sheet,
 * the comparison board or the offers sheet when there are offers, or else the invite reveal or
 * magic-round content. Most of the shared state lives on FlowModel (offerDetail, offerResult,
 * magicRound, offerQuestionRound), and those fields decide which view shows. Local flags control
 * the proposal modal, the comparison board and the add-detail sheet. ScopedExpiryLine puts at most
 * one status line under the header.
 */
package om.tikram.app.flow

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import om.tikram.app.R
import om.tikram.app.data.model.InviteRound
import om.tikram.app.data.model.Offer
import om.tikram.app.feature.match.AddDetailSheet

/**
 * Turns an offer's server validity into display text. The text is null when serverLine gives
 * nothing, when the line is Soon, or when validUntil fails to parse. It is a composable because
 * stringResource needs a composition.
 */
@Composable
private fun validityCopy(offer: Offer, language: String): Pair<String?, Boolean> {
    val line = OfferValidity.serverLine(offer.status, offer.validUntil) ?: return null to false
    val text = when (line) {
        ValidityLine.Expired -> stringResource(R.string.flow_offer_expired)
        // This return leaves the whole function, not just the when, so a Soon line never produces
        // text.
        ValidityLine.Soon -> return null to false
        // An Until line needs a parseable validUntil, formatted by muscatWeekTime for the given
        // language. If parsing fails, the function returns no text rather than a partial string.
        ValidityLine.Until -> parseInstant(offer.validUntil)?.let {
            stringResource(R.string.flow_offer_until, muscatWeekTime(it, language))
        } ?: return null to false
    }
    return text to (line == ValidityLine.Soon)
}

/** Ranked offers first, lowest rank on top; unranked offers last, in their original order. */
private fun sortedOffers(round: InviteRound): List<Offer> =
    round.offers.sortedWith { a, b -> (a.rank ?: Int.MAX_VALUE).compareTo(b.rank ?: Int.MAX_VALUE) }

/**
 * Branch priority with offers present: the detail sheet, then the comparison board, then the
 * offers sheet. The proposal modal is drawn alongside whichever of these shows. With no offers: an
 * existing offerResult, then the dead magic round, then the archived or nobody-replied prompt.
 */
@Composable
fun OffersRoute(model: FlowModel, back: () -> Unit, go: (String) -> Unit) {
    val round = rememberRound(model)
    // Keyed on model.roundId, so moving to another round resets this flag to false.
    var addingDetail by remember(model.roundId) { mutableStateOf(false) }
    val history = rememberThreadHistory(model)
    // Time left on the round's deadline; null when the round has none.
    val remaining = rememberRoundRemaining(round.valueOrNull)
    val now = rememberMinuteNow()
    // Inside this lambda, round is the loaded InviteRound, which shadows the remote state above.
    RemoteContent(round, retry = { model.retry() }) { round ->
        val offers = sortedOffers(round)
        // The request was archived without anyone replying.
        val archivedSilently = round.archivedAtMillis != null
        // Example: with an empty offer list, expiredAt set and archivedAtMillis null, this is
        // true. Once archived, it is false, so the archive message takes over.
        val silentExpiry = offers.isEmpty() && round.expiredAt != null && !archivedSilently
        UxScreen {
            FlowSoftHeader(label = LocalContext.current.getString(R.string.flow_route_offers), onBack = back)
            // offersWithoutDeadline reads expiresAt, a different field from the expiredAt used for
            // silentExpiry.
            ScopedExpiryLine(remaining, archivedSilently = archivedSilently, silentExpiry = silentExpiry, offersWithoutDeadline = round.expiresAt == null)
            when {
                // One or more offers get the offers sheet. Zero offers fall to the
                // reveal or magic-round content below.
                offers.isNotEmpty() -> {
                    // This state lives inside the branch, so Compose discards it when the offer
                    // count drops to zero.
                    var comparing by remember { mutableStateOf(false) }
                    // Null means the proposal modal is closed. Both saving and dropping set it
                    // back to null.
                    var proposing by remember { mutableStateOf<Offer?>(null) }
                        val proposingOffer = proposing
                        if (proposingOffer != null) {
                            // The modal is drawn in addition to the sheet chosen below, not in
                            // place of it.
                            ProposeModal(
                                offer = proposingOffer,
                                onSave = { model.save(); proposing = null },
                                onDrop = { proposing = null },
                            )
                        }
                        // A tapped offer opens its detail sheet; Accept / See prefetch the invite.
                        val detailOffer = model.offerDetail
                        // An open detail sheet hides the comparison board and the offers sheet,
                        // but the comparing flag keeps its value underneath. Accept prefetches
                        // with accept true and clears that token's countdown. Ask clears the
                        // result, bumps offerQuestionRound and anchors the question under a
                        // random-UUID key carrying that counter. Pick-new returns to the Offers
                        // route and closes the detail.
                        if (detailOffer != null) {
                            // preparingLine is shown only while the result is OfferResult.Idle.
                            val detailResult = model.offerResult
                            OfferDetailSheet(
                                offer = detailOffer,
                                result = detailResult,
                                preparingLine = detailOffer.preparingNotice?.takeIf { detailResult is OfferResult.Idle },
                                onBack = { model.backFromOfferDetail() },
                                onAccept = { model.prefetchOffer(detailOffer, accept = true); OfferCountdowns.clear(detailOffer.token) },
                                onAsk = { question -> model.offerResult = null; model.offerQuestionRound++; model.anchorText(question, "${java.util.UUID.randomUUID()}:offer:question:${model.offerQuestionRound}", seed = false, propose = false) },
                                onSee = { model.prefetchOffer(detailOffer, accept = false) },
                                onPickNew = { model.onFlow(FlowRoute.Offers); model.offerDetail = null },
                            )
                        } else {
                        val compareNow = comparing
                        if (compareNow) {
                            // Let-go drops by token, or by trailerId when the token is empty.
                            // Every callback resets comparing, so the offers sheet comes back.
                            ComparisonBoard(
                                offers = offers,
                                onSave = { model.save(); comparing = false },
                                onLetGo = { kept -> model.drop(kept.token.ifEmpty { kept.trailerId }); comparing = false },
                                onBack = { comparing = false },
                            )
                        } else {
                            // threadContent stays null until model.offerResult exists, so the
                            // sheet shows a thread only after an invite result.
                            OffersSheet(
                                offers = offers,
                                round = round,
                                archivedSilently = archivedSilently,
                                // Once an invite result exists, the sheet shows its thread.
                                threadContent = model.offerResult?.let { result -> {
                                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                                        // A final number is passed only for a Landed result; any
                                        // other result gives null.
                                        NumberReveal(finalNumber = (result as? OfferResult.Landed)?.trailerId)
                                        RevealThread(
                                            history = history,
                                            result = result,
                                            onAsk = { model.offerResult = null },
                                            onClose = { model.onFlow(FlowRoute.Offers); model.offerResult = null },
                                        )
                                    }
                                } },
                                onCompare = { comparing = true },
                                onAccept = { o: Offer, kept: Offer? ->
                                    if (OfferCountdowns.clearNotice(o.token)) {
                                        // If clearNotice returns true, accepting prefetches the
                                        // invite. Otherwise it takes the countdown and saves the
                                        // kept offer as a handoff.
                                        model.prefetchOffer(o, accept = true)
                                    } else {
                                        OfferCountdowns.take(o.token)
                                        model.save(kept, handoff = true)
                                    }
                                },
                                onTapContact = { o: Offer ->
                                    if (OfferCountdowns.clearNotice(o.token)) {
                                        model.prefetchOffer(o, accept = false)
                                    } else {
                                        // Records the tap time, then sets offerDetail, so the next
                                        // recomposition takes the detail-sheet branch.
                                        model.time = System.currentTimeMillis()
                                        model.offerDetail = o
                                    }
                                },
                                onDetailTap = { addingDetail = true },
                                onHandoffMine = { model.onFlow(FlowRoute.InviteWaiting) },
                            )
                        }
                    }
                }
                else -> {
                    // With no offers, an existing invite result replaces the
                    // empty-state content.
                    val result = model.offerResult
                        if (result != null) {
                            // The same reveal layout as the threadContent of the offers sheet,
                            // with the same ask and close handling.
                            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                                NumberReveal(finalNumber = (result as? OfferResult.Landed)?.trailerId)
                                RevealThread(
                                    history = history,
                                    result = result,
                                    onAsk = { model.offerResult = null },
                                    onClose = { model.onFlow(FlowRoute.Offers); model.offerResult = null },
                                )
                            }
                        } else {
                            // Only a Dead magic round gets its own message and a reopen button.
                            // Every other state falls through to the archived or nobody-replied
                            // content.
                            when (val magic = model.magicRound) {
                            // The round can no longer be used: show its message and offer a fresh round.
                            is MagicRound.Dead -> {
                                myInviteLine(magic.message)
                                uxPrimaryCta(onClick = { model.startMagicRound() }) {
                                    Text(LocalContext.current.getString(R.string.flow_magic_reopen), maxLines = 1, overflow = TextOverflow.Ellipsis)
                                }
                            }
                            else -> {
                                // Busy drives the loading state of the archived button only. The
                                // open-mic button below does not read it.
                                val magicBusy = magic == MagicRound.Busy
                                if (archivedSilently) {
                                    GlassCard(shape = UxPill) {
                                        myInviteLine(LocalContext.current.getString(R.string.flow_offers_archived))
                                        UxButton(onClick = { model.startMagicRound() }, tone = UxButton.Secondary, loading = magicBusy) { Text(LocalContext.current.getString(R.string.flow_offers_archived_cta), maxLines = 1, overflow = TextOverflow.Ellipsis) }
                                    }
                                } else {
                                    // The nobody-replied text takes the no-timer wording when the
                                    // round expired silently, and the short-timer wording
                                    // otherwise.
                                    myInviteLine(LocalContext.current.getString(R.string.flow_offers_nobody, if (silentExpiry) LocalContext.current.getString(R.string.flow_offers_no_timer) else LocalContext.current.getString(R.string.flow_offers_timer_short)))
                                    uxPrimaryCta(onClick = { addingDetail = true }) { Text(LocalContext.current.getString(R.string.flow_offers_open_mic), maxLines = 1, overflow = TextOverflow.Ellipsis) }
                                }
                            }
                            }
                        }
                }
             }
         }
    }
    // Drawn after RemoteContent, so the sheet sits over the screen content. Both callbacks close
    // it.
    if (addingDetail) {
        AddDetailSheet(
            false,
            { words ->
                addingDetail = false
                // Blank input only closes the sheet. Each non-blank submission gets a fresh random
                // UUID in its key.
                if (words.isNotBlank()) model.anchorText(words, "${java.util.UUID.randomUUID()}:detail:row:offer")
            },
            { addingDetail = false },
        )
    }
}

/**
 * Shows at most one line; the first matching branch wins. Examples: remaining 0 gives the nobody
 * line; remaining in 1..FINAL_MINUTE_MS gives the final line; remaining null with no deadline
 * gives the bridge line; remaining above the window with a deadline shows nothing.
 */
@Composable
private fun ScopedExpiryLine(
    remaining: Long?,
    archivedSilently: Boolean,
    silentExpiry: Boolean,
    offersWithoutDeadline: Boolean,
) {
    when {
        // The archive message wins even when remaining has reached zero or the round expired
        // silently.
        archivedSilently -> myInviteLine(LocalContext.current.getString(R.string.flow_scope_nobody_archived))
        (silentExpiry || remaining?.let { it <= 0 } == true) -> myInviteLine(LocalContext.current.getString(R.string.flow_scope_nobody, if (silentExpiry) LocalContext.current.getString(R.string.flow_offers_no_timer) else LocalContext.current.getString(R.string.flow_offers_timer_short)))
        // The range is inclusive at both ends. Zero and below were already taken by the branch
        // above.
        remaining?.let { it in 1..OfferValidity.FINAL_MINUTE_MS } == true -> myInviteLine(LocalContext.current.getString(R.string.flow_scope_final))
        offersWithoutDeadline -> myInviteLine(LocalContext.current.getString(R.string.flow_scope_bridge))
        else -> Unit
    }
}
