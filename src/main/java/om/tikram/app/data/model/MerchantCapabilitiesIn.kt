/*
 * Builds the CmfObject for a merchant capability update, sorting both lists first so equal sets in
 * any order produce identical output.
 */
package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject
import om.tikram.app.data.cmf.CmfString
import om.tikram.app.data.cmf.cmfObject

data class MerchantCapabilitiesIn(val tradeCodes: List<String>, val nodeIds: List<String>) {
    fun toCmf(): CmfObject = cmfObject {
        putList("trade_codes", tradeCodes.sorted()) { CmfString(it) }
        putList("node_ids", nodeIds.sorted()) { CmfString(it) }
    }
}
