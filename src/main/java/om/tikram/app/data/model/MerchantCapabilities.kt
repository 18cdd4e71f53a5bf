/*
 * Reads a merchant's capability record from a CmfObject: a version number plus lists of trade
 * codes and node ids.
 */
package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject

data class MerchantCapabilities(
    val version: Long,
    val tradeCodes: List<String>,
    val nodeIds: List<String>,
) {
    companion object {
        fun fromCmf(value: CmfObject) = MerchantCapabilities(
            version = value.reqLong("version"),
            tradeCodes = value.strings("trade_codes"),
            nodeIds = value.strings("node_ids"),
        )
    }
}
