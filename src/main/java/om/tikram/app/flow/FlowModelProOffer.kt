package om.tikram.app.flow

import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.launch
import om.tikram.app.R
import om.tikram.app.data.model.LeadView
import om.tikram.app.data.model.RejectInvitationIn

// ── The pro's offer ──

/**
 * Opens the offer for [invitationId]: the draft is kept while it is for the same invitation and
 * started afresh for another one.
 */
internal fun FlowModel.beginOffer(invitationId: String) {
    this.invitationId = invitationId
    if (proDraftFor == invitationId) return
    proDraftFor = invitationId
    proPrice = ""; proMessage = ""; proTime = ""; proDay = 0; proGuaranteeDays = null
}

// ── Declining an invitation ──

/** The decline key for [invitationId] under the account and context now active. */
internal fun FlowModel.proDeclineKey(invitationId: String): FlowModel.ProDeclineKey {
    val session = backend.session.state.value
    return FlowModel.ProDeclineKey(
        invitationId, session.verifiedUserId, session.authGeneration,
        backend.contexts.active.value?.key, backend.contexts.selectionVersion,
    )
}

/** Still the same account, auth generation, context and selection the decline started under. */
internal fun FlowModel.proDeclineCurrent(key: FlowModel.ProDeclineKey): Boolean =
    proDeclineKey(key.invitationId) == key

internal fun FlowModel.isRejectingInvitation(invitationId: String): Boolean =
    proDeclineAttempt?.key?.invitationId == invitationId

internal fun FlowModel.declineErrorFor(invitationId: String): Int? = proDeclineErrors[invitationId]

/**
 * Declines [lead] with the reason and note in [body]. One decline runs at a time; a reply that
 * arrives after the account or context moved on is dropped. A declined invitation's offer draft is
 * dropped with it, the lists are read again and [onDeclined] runs.
 */
internal fun FlowModel.rejectInvitation(lead: LeadView, body: RejectInvitationIn, onDeclined: () -> Unit) {
    if (proDeclineAttempt != null) return
    val key = proDeclineKey(lead.invitationId)
    val attempt = FlowModel.ProDeclineAttempt(key)
    proDeclineAttempt = attempt
    proDeclineErrors = proDeclineErrors - lead.invitationId
    scope.launch {
        try {
            val declined = rejectInvitationWithAuth(key, attempt, lead, body)
            if (proDeclineAttempt !== attempt) return@launch
            proDeclineAttempt = null
            if (declined == null) return@launch
            if (proDraftFor == lead.invitationId) {
                proDraftFor = null
                proPrice = ""; proMessage = ""; proTime = ""; proDay = 0; proGuaranteeDays = null
            }
            retry()
            onDeclined()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (e: Exception) {
            if (proDeclineAttempt !== attempt) return@launch
            proDeclineAttempt = null
            proDeclineErrors = proDeclineErrors +
                (lead.invitationId to if (isOffline(e)) R.string.mf_state_offline_body else R.string.mf_state_error_body)
        }
    }
}
