package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject
import om.tikram.app.data.cmf.cmfObject

/**
 * A line on an Offer being sent. Whole baisa; the pro's own price carries the
 * label [PRO_PRICE].
 */
data class OfferLineIn(
    val label: String,
    val totalBaisa: Long,
    val kind: String = LABOUR,
    val qty: Int = 1,
    val code: String? = null,
) {
    /**
     * The price line built by quote() keeps the defaults: no code, LABOUR and qty 1. Only its
     * label tells it apart from other lines.
     */
    fun toCmf(): CmfObject = cmfObject {
        put("code", code)
        put("label", label)
        put("kind", kind)
        put("qty", qty)
        put("total_baisa", totalBaisa)
    }

    companion object {
        /**
         * Values for kind. A line not given one is LABOUR.
         */
        const val PART = "part"
        const val LABOUR = "labour"
        const val OTHER = "other"

        /** The label of the line carrying the pro's own price. */
        const val PRO_PRICE = "The pro's price"

        /** Prefix of same-visit line codes. */
        const val SAME_VISIT_PREFIX = "same_visit:"
    }
}
