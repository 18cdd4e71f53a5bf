package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject

/** Your offer on the lead. */
data class LeadOwnOffer(
    /** Price in baisa; may be null. */
    val priceBaisa: Long?,
    val validUntil: String?,
    val status: String?,
) {
    companion object {
        /**
         * Absent keys leave the matching field null; no default or validation is applied.
         */
        fun fromCmf(o: CmfObject) = LeadOwnOffer(
            priceBaisa = o.long("price_baisa"),
            validUntil = o.string("valid_until"),
            status = o.string("status"),
        )
    }
}
