/*
 * Sends a fixed-price acceptance of the lead's invitation through the backend's pro client and
 * returns the resulting Offer, passing the technician, window, validity hours, notes, idempotency
 * key and guarantee days from the constructor inputs.
 */
package om.tikram.app.flow

import om.tikram.app.data.model.LeadView
import om.tikram.app.data.model.Offer
import om.tikram.app.data.model.Window

// Accepts the invitation at a fixed price, adding same-visit lines when the attempt has any.
internal class OfferAcceptCall(
    private val attempt: FlowModel.OfferAttempt,
    private val model: FlowModel,
    private val lead: LeadView,
    private val technicianId: String,
    private val window: Window,
) {
    /**
     * An empty sameVisit list takes the plain call; any entries take the variant that sends the
     * same seven arguments in the same order, then the list last.
     */
    suspend operator fun invoke(): Offer = if (attempt.sameVisit.isEmpty()) {
        model.backend.pro.acceptFixed(
            lead.invitationId,
            technicianId,
            window,
            attempt.validHours,
            attempt.notes,
            attempt.idempotencyKey,
            attempt.guaranteeDays,
        )
    } else {
        model.backend.pro.acceptFixedWithSameVisit(
            lead.invitationId,
            technicianId,
            window,
            attempt.validHours,
            attempt.notes,
            attempt.idempotencyKey,
            attempt.guaranteeDays,
            attempt.sameVisit,
        )
    }
}
