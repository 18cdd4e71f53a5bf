package om.tikram.app.location

/**
 * One read of where the device is on the way to a job.
 */
data class TripFix(
    val atMs: Long,
    val lat: Double,
    val lng: Double,
    val accuracyM: Double? = null,
    val speedMps: Double? = null,
    val mock: Boolean = false,
)
