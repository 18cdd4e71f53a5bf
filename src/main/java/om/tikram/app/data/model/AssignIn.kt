package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject
import om.tikram.app.data.cmf.cmfObject

/** Assignment body: the technician and an optional crew. */
data class AssignIn(
    val technicianId: String,
    val crewId: String? = null,
) {
    fun toCmf(): CmfObject = cmfObject {
        put("technician_id", technicianId)
        // crewId is passed to put even when null.
        put("crew_id", crewId)
    }
}
