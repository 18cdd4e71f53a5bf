/*
 * Maps one CmfObject into a price book line whose code, label and baisa amounts are all nullable.
 */
package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject

/** Umurongo umwe wa price book. */
data class PriceBookLine(
    val code: String?, val label: String?,
    val labourBaisa: Long?, val partBaisa: Long?, val totalBaisa: Long?) {
    companion object {
        /**
         * The total is taken as sent and is not computed from labour plus part.
         */
        fun fromCmf(o: CmfObject) = PriceBookLine(
            o.string("code"), o.string("label"),
            o.long_("labour_baisa"), o.long_("part_baisa"), o.long_("total_baisa"))
    }
}
