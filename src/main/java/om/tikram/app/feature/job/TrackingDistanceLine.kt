package om.tikram.app.feature.job

/**
 * The line beside the ETA on the tracking screen.
 */
sealed interface TrackingDistanceLine {
    /**
     * A real distance in transit, the ETA in minutes if known, and the reading's age in
     * minutes — null on a fresh sample.
     */
    data class Away(val km: String, val etaMin: Int?, val sampledAgeMinutes: Int? = null) : TrackingDistanceLine

    /** No displayable distance while in transit. */
    data object Paused : TrackingDistanceLine

    /** No distance data, or the job is past transit. */
    data object Unknown : TrackingDistanceLine
}
