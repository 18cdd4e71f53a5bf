package om.tikram.app.flow

import kotlin.math.abs
import kotlinx.coroutines.launch
import om.tikram.app.R
import om.tikram.app.data.api.ErrorCodes
import om.tikram.app.data.api.TikramApiException
import om.tikram.app.data.model.LeadView
import om.tikram.app.data.model.Offer
import om.tikram.app.data.model.OfferLineIn
import om.tikram.app.data.model.ProMe
import om.tikram.app.data.model.Window
import om.tikram.app.data.repo.newId

// ── The pro's offer form (pr-accept) ──

/** The notices an offer send leaves behind. */
private val OFFER_OUTCOMES = setOf(R.string.pra_note_not_updated, R.string.pro_request_closed)

/** How far the returned valid-until may sit from the one asked for (clock skew and the send). */
private const val VALIDITY_SLACK_MS = 10 * 60_000L

/** The draft key of [invitationId] under the account and context now active. */
internal fun FlowModel.offerDraftKey(invitationId: String): FlowModel.OfferDraftKey {
    val session = backend.session.state.value
    return FlowModel.OfferDraftKey(
        invitationId, session.verifiedUserId, session.authGeneration, backend.contexts.active.value?.key,
    )
}

/** The pro's sent offers under the account and context they were sent in. */
internal val FlowModel.offers: List<FlowModel.SentOffer>
    get() = returnedActiveOffers.map { (key, returned) ->
        FlowModel.SentOffer(
            key.invitationId,
            !OfferValidity.expired(returned.offer.status, returned.offer.validUntil, System.currentTimeMillis()),
        )
    }

/** The offer the server holds for [invitationId], with whether it differs from what was sent. */
internal fun FlowModel.returnedActiveOffer(invitationId: String): FlowModel.ReturnedOffer? =
    returnedActiveOffers[offerDraftKey(invitationId)]

/** The offer note typed for [invitationId]. */
internal fun FlowModel.offerNote(invitationId: String): String = offerNotes[offerDraftKey(invitationId)].orEmpty()

internal fun FlowModel.updateOfferNote(invitationId: String, text: String) {
    offerNotes[offerDraftKey(invitationId)] = text.take(OFFER_NOTE_MAX)
}

/** Keeps [draft] as the pro's usual note. */
internal fun FlowModel.saveUsualOfferNote(draft: String) {
    usualOfferNote = normalizeOfferNote(draft).orEmpty()
    notice = Notice(R.string.mf_toast_sent)
}

/** Puts the usual note on [invitationId]'s offer when none is typed there yet. */
internal fun FlowModel.applyUsualOfferNote(invitationId: String) {
    val key = offerDraftKey(invitationId)
    if (offerNotes[key].isNullOrEmpty() && usualOfferNote.isNotEmpty()) offerNotes[key] = usualOfferNote
}

/** Drops the notes, sends and returned offers of the account or context being left. */
internal fun FlowModel.clearOfferNoteDraftsForContextChange() {
    offerFlowGeneration++
    offerNotes.clear(); offerAttempts.clear(); returnedActiveOffers.clear()
    proSameVisitPrices.clear(); proDiagnosisRule = null; proNeedsQuote = false
    proTechIndex = 0; proValidHours = OfferValidity.DEFAULT_HOURS
}

/** Drops the notice an earlier send left, as [invitationId]'s form opens. */
@Suppress("UNUSED_PARAMETER")
internal fun FlowModel.clearOutcome(invitationId: String) {
    if (notice?.res in OFFER_OUTCOMES) notice = null
}

/** Keeps the typed quote as [invitationId]'s draft; an unreadable price starts empty. */
internal fun FlowModel.stageQuoteOnOpen(invitationId: String, priceBaisa: Long?) {
    proDraftFor = invitationId
    if (priceBaisa == null) proPrice = ""
}

/** Trimmed, at most [OFFER_NOTE_MAX] characters; blank is no note. */
internal fun normalizeOfferNote(text: String): String? = text.trim().take(OFFER_NOTE_MAX).ifEmpty { null }

internal const val OFFER_NOTE_MAX = 280

/** The invitation is closed, expired or answered: the offer can no longer go. */
internal fun FlowModel.proOfferClosed(error: Throwable): Boolean =
    error is TikramApiException && error.code in setOf(ErrorCodes.INVITATION_EXPIRED, ErrorCodes.ROUND_CLOSED)

/** The call that sends [attempt]. */
internal fun FlowModel.sendAttempt(
    attempt: FlowModel.OfferAttempt,
    lead: LeadView,
    technicianId: String,
    window: Window,
): suspend () -> Offer = OfferAcceptCall(attempt, this, lead, technicianId, window)::invoke

/** [send] under [requestAuthGeneration], or null when [current] no longer holds. */
internal fun FlowModel.returnedRequest(
    requestAuthGeneration: Long?,
    current: () -> Boolean,
    send: suspend () -> Offer,
): suspend () -> Offer? = SendOfferAuthCall(this, requestAuthGeneration, current, send)::invoke

/** The returned valid-until is the one [attempt] asked for. */
internal fun returnedValidityMatchesAttempt(validUntil: String?, attempt: FlowModel.OfferAttempt): Boolean {
    val until = parseInstant(validUntil) ?: return false
    return abs(until - OfferValidity.untilMs(attempt.sentAtMs, attempt.validHours)) <= VALIDITY_SLACK_MS
}

/**
 * Sends the fixed-price offer on [lead]. A retry of the very same offer goes under its first key, so
 * the server makes it once; [then] runs once the server holds it.
 */
@Suppress("LongParameterList")
internal fun FlowModel.sendOffer(
    lead: LeadView,
    technicianId: String,
    window: Window?,
    validHours: Int,
    note: String,
    guaranteeDays: Int?,
    contextKey: String,
    authGeneration: Long,
    current: () -> Boolean,
    sameVisit: List<OfferLineIn>,
    then: () -> Unit,
) {
    if (proSending || window == null) return
    val key = offerDraftKey(lead.invitationId)
    val notes = normalizeOfferNote(note)
    val hours = OfferValidity.clamp(validHours)
    val retry = offerAttempts[key]?.takeIf {
        it.needsRetry && it.technicianId == technicianId && it.window == window && it.validHours == hours &&
            it.notes == notes && it.guaranteeDays == guaranteeDays && it.sameVisit == sameVisit
    }
    val attempt = retry?.copy(needsRetry = false)
        ?: FlowModel.OfferAttempt(
            technicianId, window, hours, notes, newId(), guaranteeDays, sameVisit, System.currentTimeMillis(),
        )
    offerAttempts[key] = attempt
    proSending = true
    val serial = ++proAcceptSendSerial
    val generation = offerFlowGeneration
    val selected = invitationId
    scope.launch {
        sendOfferAttempt(
            current, serial, current, contextKey, generation, key, lead, selected, attempt,
            technicianId, window, authGeneration,
        )
        if (current() && offerAttempts[key] == null && returnedActiveOffers[key] != null) then()
    }
}

/** Sends the pro's own price on [lead]; [then] runs once it is sent. */
@Suppress("LongParameterList")
internal fun FlowModel.sendQuote(
    lead: LeadView,
    technicianId: String,
    window: Window?,
    priceBaisa: Long?,
    notes: String,
    guaranteeDays: Int?,
    contextKey: String,
    authGeneration: Long,
    current: () -> Boolean,
    sameVisit: List<OfferLineIn>,
    then: () -> Unit,
) {
    if (proSending) return
    proSending = true
    val serial = ++proAcceptSendSerial
    scope.launch {
        postOfferSend(
            current, serial, this@sendQuote, current, contextKey,
            { sendQuoteRequest(sameVisit, lead, technicianId, window, priceBaisa, normalizeOfferNote(notes), guaranteeDays) },
            then, authGeneration,
        )
    }
}

/** Sends a diagnosis visit with its fee and estimate rule on [lead]; [then] runs once it is sent. */
@Suppress("LongParameterList")
internal fun FlowModel.sendDiagnosisVisit(
    lead: LeadView,
    technicianId: String,
    window: Window?,
    visitFeeBaisa: Long?,
    rule: String?,
    notes: String,
    guaranteeDays: Int?,
    contextKey: String,
    authGeneration: Long,
    current: () -> Boolean,
    sameVisit: List<OfferLineIn>,
    then: () -> Unit,
) {
    if (proSending) return
    proSending = true
    val serial = ++proAcceptSendSerial
    scope.launch {
        postOfferSend(
            current, serial, this@sendDiagnosisVisit, current, contextKey,
            {
                sendDiagnosisVisitOffer(
                    sameVisit, lead, technicianId, window, visitFeeBaisa, rule, normalizeOfferNote(notes), guaranteeDays,
                )
            },
            then, authGeneration,
        )
    }
}

/** The licensed trades [lead] names; a missing statement for one blocks the quote. */
internal fun FlowModel.licenceTrades(lead: LeadView): Set<String> = lead.licenceTrades.toSet()

/** The pro's roster read under [authGeneration], tagged with [token]; a moved scope fails it. */
internal suspend fun proAcceptRosterRequest(
    model: FlowModel,
    authGeneration: Long,
    currentScope: () -> Boolean,
    token: ProAcceptReadToken,
): ScopedProAcceptValue<ProMe> = model.backend.ask.withAuthGeneration(authGeneration) {
    if (!currentScope()) error("Pro roster scope changed")
    ScopedProAcceptValue(token, loadProMe(model))
}
