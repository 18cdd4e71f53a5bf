package om.tikram.app.feature.feedback

import om.tikram.app.data.cmf.CmfObject

/**
 * One of the reporter's own reports. [status] is the optional triage state; [reply] is present
 * only once the operator has answered.
 */
data class MyReport(
    val id: String,
    val reference: String?,
    val status: String?,
    /** The reporter's words; empty when the server sent none. */
    val text: String,
    val createdAt: String?,
    val handledAt: String?,
    /** The operator's answer, or null until they reply. A blank string is treated as no reply. */
    val reply: String?,
) {
    companion object {
        /**
         * Only id is read with reqString; every other field may be absent. A missing text becomes
         * empty, and a blank reply becomes null, so the report counts as unanswered.
         */
        fun fromCmf(o: CmfObject): MyReport = MyReport(
            id = o.reqString("id"),
            reference = o.string("reference"),
            status = o.string("status"),
            text = o.string("text") ?: "",
            createdAt = o.string("created_at"),
            handledAt = o.string("handled_at"),
            reply = o.string("reply")?.takeIf { it.isNotBlank() },
        )

        /**
         * A missing "items" list gives an empty list, never null.
         */
        fun listFromCmf(o: CmfObject): List<MyReport> =
            o.list("items")?.objects()?.map { fromCmf(it) }.orEmpty()
    }
}
