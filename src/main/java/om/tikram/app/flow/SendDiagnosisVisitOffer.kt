/*
 * Sends a diagnosis-visit offer for a lead. It uses the plain backend call when there are no
 * same-visit lines and the same-visit variant, with a fresh idempotency key, otherwise.
 */
package om.tikram.app.flow

import om.tikram.app.data.model.LeadView
import om.tikram.app.data.model.OfferLineIn
import om.tikram.app.data.model.Window
import om.tikram.app.data.model.offerGuaranteeDays
import om.tikram.app.data.repo.newId

/**
 * Technician, window, fee and rule must be non-null on both paths; a null one throws
 * NullPointerException at its !! before any backend call is made.
 */
internal suspend fun FlowModel.sendDiagnosisVisitOffer(
  sameVisit: List<OfferLineIn>,
  lead: LeadView,
  technicianId: String?,
  window: Window?,
  visitFeeBaisa: Long?,
  rule: String?,
  notes: String?,
  guaranteeDays: Int?,
) {
  if (sameVisit.isEmpty())
    backend.pro.sendDiagnosisVisit(
      lead.invitationId,
      technicianId!!,
      window!!,
      visitFeeBaisa!!,
      rule!!,
      notes,
      guaranteeDays = offerGuaranteeDays(guaranteeDays),
    )
  else
    backend.pro.sendDiagnosisVisitWithSameVisit(
      invitationId = lead.invitationId,
      technicianId = technicianId!!,
      window = window!!,
      visitFeeBaisa = visitFeeBaisa!!,
      rule = rule!!,
      notes = notes,
      idempotencyKey = newId(),
      guaranteeDays = offerGuaranteeDays(guaranteeDays),
      sameVisit = sameVisit,
    )
}
