/*
 * Holds a tracking snapshot's distance data, copied key by key from a CmfObject by fromCmf into
 * nullable fields.
 */
package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject

data class TrackingDistance(
    val state: String?,
    val roundedM: Int?,
    val etaMin: Int?,
    val at: String?,
) {
    companion object {
        fun fromCmf(o: CmfObject) = TrackingDistance(
            state = o.string("state"),
            roundedM = o.int("rounded_m"),
            etaMin = o.int("eta_min"),
            at = o.string("at"),
        )
        /**
         * Expected state values; fromCmf does not check state against them.
         */
        const val LIVE = "live"
        const val PAUSED = "paused"
        const val STALE = "stale"
        const val UNAVAILABLE = "unavailable"
    }
}
