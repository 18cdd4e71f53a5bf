package om.tikram.app.flow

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
