/*
 * Holds one report row as listed for ops, whose kind string is matched against the two KIND
 * constants, and builds it from a CmfObject through fromCmf.
 */
package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject

/** A safety-event or wrong-person report. */
data class OpsSafetyReport(
    val id: String,
    val kind: String,
    val at: String,
    val jobReference: String?,
    val jobStatus: String?,
    val jobRef: String? = null,
    val safetyClass: String?,
    val severity: String?,
    val escalated: Boolean?,
    val ackChoice: String?,
    val acknowledgedAt: String?,
) {
    companion object {
        /**
         * fromCmf copies kind exactly as read and does not check it against these values.
         */
        const val KIND_WRONG_PERSON = "wrong_person"
        const val KIND_SAFETY_EVENT = "safety_event"

        /**
         * escalated keeps bool's null rather than defaulting to false, so it has three states. The
         * key "class" maps to safetyClass because class is a Kotlin keyword.
         */
        fun fromCmf(o: CmfObject) = OpsSafetyReport(
            id = o.reqString("id"),
            kind = o.reqString("kind"),
            at = o.reqString("at"),
            jobReference = o.string("job_reference"),
            jobStatus = o.string("job_status"),
            jobRef = o.string("job_ref"),
            safetyClass = o.string("class"),
            severity = o.string("severity"),
            escalated = o.bool("escalated"),
            ackChoice = o.string("ack_choice"),
            acknowledgedAt = o.string("acknowledged_at"),
        )
    }
}
