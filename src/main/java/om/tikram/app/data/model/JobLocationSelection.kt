package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject
import om.tikram.app.data.cmf.cmfObject

/** The home and optional room selected for a job, with the version the update expects. */
data class JobLocationSelection(
    val homeId: String,
    val roomId: String?,
    val clientRequestId: String,
    val expectedVersion: Int,
) {
    init {
        require(homeId.isNotBlank()) { "home_id is required" }
        require(clientRequestId.isNotBlank()) { "client_request_id is required" }
        require(expectedVersion in 1..Int.MAX_VALUE) {
            "IfMatchVersion must be a positive database-range integer"
        }
    }

    fun toCmf(): CmfObject = cmfObject {
        put("home_id", homeId)
        // room_id is left out when null rather than passed as null, and expectedVersion is never
        // part of this body.
        roomId?.let { put("room_id", it) }
        put("client_request_id", clientRequestId)
    }
}
