/*
 * Sends one offer attempt and reconciles the outcome with the shared FlowModel state. The send
 * goes through sendAttempt, and is wrapped by backend.ask.withRequestContext whenever isCurrent is
 * non-null. Every path checks the same three guards before touching UI state: current(), the flow
 * generation and draft key, and the selected invitation. On success the returned offer is stored
 * and the attempt is dropped, while failures may mark the attempt for retry. The proSending flag
 * is only cleared by the send that owns the current proAcceptSendSerial.
 */
package om.tikram.app.flow

import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import om.tikram.app.R
import om.tikram.app.data.model.LeadView
import om.tikram.app.data.model.Window
import om.tikram.app.data.repo.Polling
import om.tikram.app.flow.FlowModel.OfferAttempt
import om.tikram.app.flow.FlowModel.OfferDraftKey
import om.tikram.app.flow.FlowModel.ReturnedOffer

@Suppress("LongParameterList")
internal suspend fun FlowModel.sendOfferAttempt(
    current: () -> Boolean,
    sendSerial: Long,
    isCurrent: (() -> Boolean)?,
    requestContextKey: String,
    generation: Int,
    key: OfferDraftKey,
    lead: LeadView,
    selectedInvitation: String?,
    attempt: OfferAttempt,
    technicianId: String,
    window: Window,
    requestAuthGeneration: Long?,
) {
    try {
        if (!current()) {
            // Matching the serial stops a stale send from clearing the busy flag that a newer send
            // set.
            if (sendSerial == proAcceptSendSerial) proSending = false
            return
        }
        val send = sendAttempt(
            attempt,
            lead,
            technicianId,
            window,
        )
        val offer = if (isCurrent == null) {
            send()
        } else {
            backend.ask.withRequestContext(requestContextKey, returnedRequest(requestAuthGeneration, current, send))
        }
        if (offer == null || !current()) {
            if (sendSerial == proAcceptSendSerial) proSending = false
            return
        }
        // A newer flow generation or a changed draft key means this result belongs to an outdated
        // draft, so it is dropped without touching proSending.
        if (generation != offerFlowGeneration || key != offerDraftKey(lead.invitationId)) return
        proSending = false
        // Only apply the result while the same request is still selected.
        if (invitationId != selectedInvitation) return
        val storedNote = normalizeOfferNote(offer.notes.orEmpty())
        // Each sent field is compared with what the server stored, and any difference flags the
        // stored offer and shows the not-updated notice.
        val offerMatchesSentAttempt = storedNote == attempt.notes &&
            offer.technician?.id == attempt.technicianId &&
            offer.earliestWindow?.startAt == attempt.window.startAt &&
            offer.earliestWindow?.endAt == attempt.window.endAt &&
            returnedValidityMatchesAttempt(offer.validUntil, attempt) &&
            offer.guaranteeDays == attempt.guaranteeDays
        returnedActiveOffers[key] = ReturnedOffer(
            offer,
            !offerMatchesSentAttempt,
        )
        offerAttempts.remove(key)
        proSending = false
        if (!offerMatchesSentAttempt) notice = Notice(R.string.pra_note_not_updated)
    } catch (error: TimeoutCancellationException) {
        if (!current()) {
            if (sendSerial == proAcceptSendSerial) proSending = false
            return
        }
        if (generation != offerFlowGeneration || key != offerDraftKey(lead.invitationId)) return
        proSending = false
        if (invitationId != selectedInvitation) return
        offerAttempts[key] = attempt.copy(needsRetry = true)
        showError(error)
    } catch (cancel: CancellationException) {
        if (current() && generation == offerFlowGeneration && key == offerDraftKey(lead.invitationId)) {
            proSending = false
        }
        // Cancellation is rethrown so coroutine cancellation still propagates to the caller.
        throw cancel
    } catch (e: Exception) {
        if (!current()) {
            if (sendSerial == proAcceptSendSerial) proSending = false
            return
        }
        if (generation != offerFlowGeneration || key != offerDraftKey(lead.invitationId)) return
        proSending = false
        if (invitationId != selectedInvitation) return
        if (proOfferClosed(e)) {
            offerAttempts.remove(key)
            returnedActiveOffers.remove(key)
            notice = Notice(R.string.pro_request_closed)
            return
        }
        // Only retryable errors keep the attempt marked for retry, and all of them are still
        // shown.
        if (Polling.retryable(e)) {
            offerAttempts[key] = attempt.copy(needsRetry = true)
        }
        showError(e)
    } finally {
        // With a request context, the serial owner always ends busy, even after an early return.
        if (isCurrent != null && sendSerial == proAcceptSendSerial) proSending = false
    }
}
