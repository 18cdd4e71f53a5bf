/*
 * Holds one job's batch of location pings and turns it into a CmfObject with snake_case keys.
 */
package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject
import om.tikram.app.data.cmf.cmfObject

/** `LocationPingsIn` request body. */
data class LocationPingsIn(
    val jobId: String,
    val pings: List<LocationPing>,
    val sharing: String? = null,
) {
    fun toCmf(): CmfObject = cmfObject {
        put("job_id", jobId)
        // Each ping is nested through its own toCmf, in list order.
        putList("pings", pings) { it.toCmf() }
        put("sharing", sharing)
    }

    companion object {
        const val MAX_PINGS: Int = 20
    }
}
