package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject
import om.tikram.app.data.cmf.cmfObject

/**
 * Request to invite workers to a round, serialized with [toCmf].
 * A home and a job pin are never sent together.
 */
data class InviteRoundIn(
    val priceCardId: String,
    val preferredWindows: List<Window>? = null,
    val urgent: Boolean? = null,
    val homeId: String? = null,
    val jobPin: JobPin? = null,
    /** Stable key for exact retries; required when [jobSpecVersion] is set. */
    val clientRequestId: String? = null,
    /** Job spec version the invitation refers to. */
    val jobSpecVersion: Int? = null,
    /** `"now"`, `"wait"` or null. */
    val timing: String? = null,
) {
    /**
     * Constructing with both home and pin, a timing other than the two constants, or a version
     * without a request id throws IllegalArgumentException.
     */
    init {
        require(homeId == null || jobPin == null)
        require(timing == null || timing == TIMING_NOW || timing == TIMING_WAIT)
        // Blank counts as missing here, so an empty or whitespace-only id alongside a version also
        // fails.
        require(jobSpecVersion == null || !clientRequestId.isNullOrBlank()) {
            "A versioned invitation must keep a stable client_request_id for exact retries"
        }
    }

    fun toCmf(): CmfObject = cmfObject {
        put("price_card_id", priceCardId)
        putList("preferred_windows", preferredWindows) { it.toCmf() }
        put("urgent", urgent)
        put("home_id", homeId)
        // A null jobPin adds no job_pin key at all; when set, it becomes a nested object with lat
        // and lng.
        jobPin?.let { pin -> obj("job_pin") { put("lat", pin.lat); put("lng", pin.lng) } }
        put("client_request_id", clientRequestId)
        put("job_spec_version", jobSpecVersion)
        put("timing", timing)
    }

    companion object {
        const val TIMING_NOW = "now"
        const val TIMING_WAIT = "wait"
    }
}
