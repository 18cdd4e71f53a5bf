/*
 * Sends the invitation rejection only when the decline key is still current and the stored attempt
 * equals this one; otherwise returns null without a network call.
 */
package om.tikram.app.flow

import om.tikram.app.data.model.LeadView
import om.tikram.app.data.model.RejectInvitationIn
import om.tikram.app.data.model.RejectedInvitation

internal suspend fun FlowModel.rejectInvitationIfCurrent(
    key: FlowModel.ProDeclineKey,
    attempt: FlowModel.ProDeclineAttempt,
    lead: LeadView,
    body: RejectInvitationIn,
): RejectedInvitation? {
    return if (!proDeclineCurrent(key) || proDeclineAttempt != attempt) {
        null
    } else {
        backend.pro.rejectInvitation(lead.invitationId, body)
    }
}
