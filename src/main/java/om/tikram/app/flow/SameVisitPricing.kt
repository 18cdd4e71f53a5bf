package om.tikram.app.flow

import om.tikram.app.data.model.OfferLineIn

/**
 * What the priced rows came to: the lines that read, and per row id any problem with what was
 * typed. A blank row is in neither. [ok] is true when no row has a problem.
 */
data class SameVisitPricing(
    val lines: List<OfferLineIn>,
    val problems: Map<String, OfferPriceProblem>,
) {
    /**
     * Rows all left blank also give ok with no lines.
     */
    val ok get() = problems.isEmpty()
}
