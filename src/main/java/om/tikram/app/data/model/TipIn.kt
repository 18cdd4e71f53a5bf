/*
 * Builds the CMF payload for a new tip, pairing a client-side tip id with the amount in baisa.
 */
package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject
import om.tikram.app.data.cmf.cmfObject

data class TipIn(
    val clientTipId: String,
    val amountBaisa: Long,
) {
    fun toCmf(): CmfObject = cmfObject {
        put("client_tip_id", clientTipId)
        put("amount_baisa", amountBaisa)
    }
}
