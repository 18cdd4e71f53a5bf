package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject

/** Result of a technician event, read from a CMF object. */
data class TechnicianEventOut(
    val eventId: String?,
    val outcome: String?,
    val jobStatus: String?,
    val reason: String?,
) {
    companion object {
        /**
         * All four fields are read with string(), not reqString(), so none is required from the
         * response.
         */
        fun fromCmf(o: CmfObject) = TechnicianEventOut(
            eventId = o.string("event_id"),
            outcome = o.string("outcome"),
            jobStatus = o.string("job_status"),
            reason = o.string("reason"),
        )
    }
}
