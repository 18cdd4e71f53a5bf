/*
 * Runs the conditional invitation rejection under the auth generation stored in the decline key,
 * so the currency checks happen inside that scope.
 */
package om.tikram.app.flow

import om.tikram.app.data.model.LeadView
import om.tikram.app.data.model.RejectInvitationIn
import om.tikram.app.data.model.RejectedInvitation

internal suspend fun FlowModel.rejectInvitationWithAuth(
    key: FlowModel.ProDeclineKey,
    attempt: FlowModel.ProDeclineAttempt,
    lead: LeadView,
    body: RejectInvitationIn,
): RejectedInvitation? {
    return backend.ask.withAuthGeneration(key.authGeneration) {
        rejectInvitationIfCurrent(key, attempt, lead, body)
    }
}
