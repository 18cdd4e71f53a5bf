/*
 * Offer funnel counts, each nullable, read from a CmfObject.
 */
package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject

/** Offer funnel counts: candidates, eligible, invited, offers, awarded. */
data class Funnel(val candidates: Int?, val eligible: Int?, val invited: Int?,
                  val offers: Int?, val awarded: Int?) {
    companion object {
        /**
         * Reads each count from the key matching its field name, passing them in constructor
         * order.
         */
        fun fromCmf(o: CmfObject): Funnel = Funnel(
            o.int("candidates"), o.int("eligible"), o.int("invited"),
            o.int("offers"), o.int("awarded")
        )
    }
}
