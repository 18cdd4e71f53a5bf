/*
 * Turns a round detail object into a typed model by handing its nested counts, recipient and
 * no-invite objects to their own fromCmf parsers. Any nested failure surfaces as this call's
 * CmfSchemaException, so one bad recipient rejects the whole detail.
 */
package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfList
import om.tikram.app.data.cmf.CmfObject
import om.tikram.app.data.cmf.CmfSchemaException

/** Customer-owner round detail. */
data class CustomerRoundDetail(
    val roundId: String,
    val jobId: String,
    val jobSpecId: String,
    val jobSpecVersion: Long,
    val threadId: String?,
    val navigationAvailable: Boolean,
    val roundStatus: String,
    val observedAt: String,
    val counts: CustomerRoundCounts,
    val recipients: List<CustomerRoundRecipient>,
    val nextCursor: String?,
    val noInvite: NoInviteWait?,
) {
    companion object {
        @Throws(CmfSchemaException::class)
        fun fromCmf(o: CmfObject): CustomerRoundDetail {
            // This check runs before any other field, so a missing list, a non-list value, or a
            // null from objects() is reported even when other fields are also bad.
            val recipients = (o.get("recipients") as? CmfList)?.objects()
                ?: throw CmfSchemaException("required field 'recipients' must be a list")
            // jobSpecVersion is kept as Long but must pass positiveIntRange. threadId, nextCursor
            // and noInvite are read with non-required getters, so they are nullable.
            return CustomerRoundDetail(
                roundId = o.reqString("round_id").requiredText("round_id"),
                jobId = o.reqString("job_id").requiredText("job_id"),
                jobSpecId = o.reqString("job_spec_id").requiredText("job_spec_id"),
                jobSpecVersion = o.reqLong("job_spec_version").positiveIntRange("job_spec_version"),
                threadId = o.string("thread_id"),
                navigationAvailable = o.reqBool("navigation_available"),
                roundStatus = o.reqString("round_status").requiredText("round_status"),
                observedAt = o.reqString("observed_at").requiredText("observed_at"),
                counts = CustomerRoundCounts.fromCmf(o.reqObj("counts")),
                recipients = recipients.map { CustomerRoundRecipient.fromCmf(it) },
                nextCursor = o.string("next_cursor"),
                noInvite = o.objOf("no_invite") { NoInviteWait.fromCmf(it) },
            )
        }
    }
}
