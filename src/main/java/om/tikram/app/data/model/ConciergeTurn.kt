/*
 * Holds one concierge turn read from a CmfObject, where a missing status falls back to thinking,
 * so the thinking flag reads true until a status arrives.
 */
package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject

data class ConciergeTurn(
    val id: String,
    val status: String,
    val messageIds: List<String>,
    val jobSpecId: String?,
    val failureCode: String? = null,
) {
    companion object {
        const val STATUS_THINKING = "thinking"

        fun fromCmf(o: CmfObject) = ConciergeTurn(
            id = o.reqString("id"),
            status = o.string("status") ?: STATUS_THINKING,
            messageIds = o.strings("message_ids"),
            jobSpecId = o.string("job_spec_id"),
            failureCode = o.string("failure_code"),
        )
    }

    /**
     * True only for the exact thinking status string, which includes a turn whose status was
     * absent on input.
     */
    val thinking: Boolean get() = status == STATUS_THINKING
}
