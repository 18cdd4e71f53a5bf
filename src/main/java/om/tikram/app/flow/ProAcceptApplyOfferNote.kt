/*
 * Applies the model's usual offer note to a lead, keyed only by its invitationId.
 */
package om.tikram.app.flow

import om.tikram.app.data.model.LeadView

suspend fun proAcceptApplyOfferNote(
    model: FlowModel,
    lead: LeadView,
) {
    model.applyUsualOfferNote(lead.invitationId)
}
