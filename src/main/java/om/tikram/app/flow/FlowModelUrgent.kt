package om.tikram.app.flow

/**
 * Offers the urgent callout for [callout]'s hazard, described to the customer by [danger]
 * ("gas", "water" or "sparks"). A callout opened before is replaced, unconfirmed.
 */
fun FlowModel.openUrgentCallout(callout: UrgentCallout, danger: String) {
    urgentHazard = callout.hazard
    urgentDanger = danger
    urgentConfirmed = false
    urgentEtaMin = null
    urgentPriceBaisa = null
}

/** Asks for an urgent pro without a price agreed yet; the wait screen follows the callout. */
fun FlowModel.askUrgentCallout() {
    urgentConfirmed = false
}

/**
 * Agrees to the callout price. Only an open callout with a known price can be confirmed;
 * false when there is nothing to confirm.
 */
fun FlowModel.confirmUrgentCallout(): Boolean {
    if (urgentHazard == null || urgentPriceBaisa == null) return false
    urgentConfirmed = true
    return true
}
