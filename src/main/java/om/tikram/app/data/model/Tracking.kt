package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject

/**
 * Delivery tracking snapshot as sent by the server: status, ETA window, rounded distance, pre-call state
 * and van details.
 */
data class Tracking(
    val status: String?,
    val eta: Window?,
    val etaMin: Int?,
    val distance: TrackingDistance?,
    val preCallState: String?,
    val preCallAt: String?,
    val vanPlate: String?,
    val vanDriver: String?,
    /** Server date in epoch milliseconds; not read from the payload. */
    val serverDateEpochMs: Long? = null,
    /** Elapsed-realtime instant at which [serverDateEpochMs] was received. */
    val serverDateReceivedElapsedRealtimeMs: Long? = null,
) {
    companion object {
        fun fromCmf(o: CmfObject): Tracking {
            // A missing pre_call or van object leaves both of its fields null instead of failing
            // the parse.
            val pre = o.obj("pre_call")
            val van = o.obj("van")
            // The two server-date fields keep their null defaults here.
            return Tracking(
                status = o.string("status"),
                eta = o.objOf("eta") { Window.fromCmf(it) },
                etaMin = o.int("eta_min"),
                distance = o.objOf("distance") { TrackingDistance.fromCmf(it) },
                preCallState = pre?.string("state"),
                preCallAt = pre?.string("at"),
                vanPlate = van?.string("plate"),
                vanDriver = van?.string("driver"),
            )
        }
    }
}
