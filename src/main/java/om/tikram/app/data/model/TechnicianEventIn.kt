/*
 * Builds the CMF object sent for a technician event by writing each property under a snake_case
 * key, such as clientEventId under client_event_id.
 */
package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject
import om.tikram.app.data.cmf.cmfObject

/** A technician lifecycle/location event. */
data class TechnicianEventIn(
    val clientEventId: String,
    val kind: String,
    val at: String,
    val lat: Double? = null,
    val lng: Double? = null,
    val source: String? = null,
) {
    fun toCmf(): CmfObject = cmfObject {
        put("client_event_id", clientEventId)
        put("kind", kind)
        put("at", at)
        put("lat", lat)
        put("lng", lng)
        put("source", source)
    }

    /**
     * These are values a caller can pass as kind; the constructor does not check kind against
     * them.
     */
    companion object {
        const val EN_ROUTE = "en_route"
        const val ARRIVED = "arrived"
        const val STARTED = "started"
        const val LEFT_SITE = "left_site"
    }
}
