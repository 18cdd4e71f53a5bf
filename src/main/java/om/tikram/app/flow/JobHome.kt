package om.tikram.app.flow

import om.tikram.app.data.model.Home

/** The home a job belongs to, as resolved by [jobHome]. */
sealed interface JobHome {
    /**
     * The home the job names, or the preferred one when it names none.
     */
    data class Known(val home: Home) : JobHome

    /** No home could be resolved for the job. */
    data object Unknown : JobHome

    /** The job is pinned, so no home is resolved for it. */
    data object Pinned : JobHome
}
