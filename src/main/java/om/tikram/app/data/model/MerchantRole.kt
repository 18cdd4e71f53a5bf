package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject

/**
 * A merchant and the user's role there, read from CMF.
 */
data class MerchantRole(
    val merchantId: String,
    val merchant: String?,
    val role: String?,
) {
    companion object {
        /**
         * Only merchant_id is required; merchant and role may be absent.
         */
        fun fromCmf(o: CmfObject): MerchantRole = MerchantRole(
            merchantId = o.reqString("merchant_id"),
            merchant = o.string("merchant"),
            role = o.string("role"),
        )
    }
}
