/*
 * Sends a quote for the lead's invitation, choosing the plain call when there are no same-visit
 * lines and the same-visit call otherwise.
 */
package om.tikram.app.flow

import om.tikram.app.data.model.LeadView
import om.tikram.app.data.model.OfferLineIn
import om.tikram.app.data.model.Window
import om.tikram.app.data.repo.newId

internal suspend fun FlowModel.sendQuoteRequest(
    sameVisit: List<OfferLineIn>,
    lead: LeadView,
    technicianId: String?,
    window: Window?,
    priceBaisa: Long?,
    notes: String?,
    days: Int?,
) {
    if (sameVisit.isEmpty()) {
        // Callers must pass a non-null technicianId, window and priceBaisa, because any null
        // throws a NullPointerException here.
        backend.pro.sendQuote(lead.invitationId, technicianId!!, window!!, priceBaisa!!, notes, guaranteeDays = days)
    } else {
        // A fresh idempotency key is generated on every call.
        backend.pro.sendQuoteWithSameVisit(
            lead.invitationId,
            technicianId!!,
            window!!,
            priceBaisa!!,
            notes,
            idempotencyKey = newId(),
            guaranteeDays = days,
            sameVisit = sameVisit,
        )
    }
}
