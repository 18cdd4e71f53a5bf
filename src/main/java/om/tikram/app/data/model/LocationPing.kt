/*
 * Holds one location point and serialises it to a CmfObject under snake_case keys; accuracy and
 * speed are passed as null when unset, and mockLocation defaults to false.
 */
package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject
import om.tikram.app.data.cmf.cmfObject

/** One location point. */
data class LocationPing(
    val at: String,
    val lat: Double,
    val lng: Double,
    val accuracyM: Double? = null,
    val speedMps: Double? = null,
    val mockLocation: Boolean = false,
) {
    fun toCmf(): CmfObject = cmfObject {
        put("at", at)
        put("lat", lat)
        put("lng", lng)
        put("accuracy_m", accuracyM)
        put("speed_mps", speedMps)
        put("mock_location", mockLocation)
    }
}
