/*
 * Holds one labelled probability within a named group, built from a CmfObject where only group is
 * read as required.
 */
package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject

/** A labelled probability within a candidate group. */
data class Hypothesis(
    val group: String,
    val label: String?,
    val p: Double,
    val wasP: Double? = null,
    val trade: String? = null,
) {
    companion object {
        /**
         * When double returns null for "p", the elvis makes it 0.0, so p is never null; was_p has
         * no fallback and can stay null.
         */
        fun fromCmf(o: CmfObject) = Hypothesis(
            group = o.reqString("group"),
            label = o.string("label"),
            p = o.double("p") ?: 0.0,
            wasP = o.double("was_p"),
            trade = o.string("trade"),
        )
    }
}
