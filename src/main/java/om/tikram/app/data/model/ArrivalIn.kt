/*
 * Request body for an arrival check. toCmf writes the client event id, the result (its_him or
 * not_him, matching the companion constants) and an optional time.
 */
package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject
import om.tikram.app.data.cmf.cmfObject

/** Request body reporting an arrival result. */
data class ArrivalIn(
    val clientEventId: String,
    val result: String,
    val at: String? = null,
) {
    fun toCmf(): CmfObject = cmfObject {
        put("client_event_id", clientEventId)
        put("result", result)
        put("at", at)
    }

    companion object {
        const val ITS_HIM = "its_him"
        const val NOT_HIM = "not_him"
    }
}
