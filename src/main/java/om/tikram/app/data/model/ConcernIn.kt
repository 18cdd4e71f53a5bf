package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject
import om.tikram.app.data.cmf.cmfObject

/**
 * The body of a filed concern. The wire form carries each nullable field as
 * is and always requests a contact block, the pause window, logging and the
 * AI check.
 */
data class ConcernIn(
    val clientConcernId: String,
    val text: String,
    val jobId: String?,
    val technicianId: String?,
    val merchantId: String?,
    val category: String?,
    val name: String?,
    val danger: Boolean,
) {
    fun toCmf(): CmfObject = cmfObject {
        put("client_concern_id", clientConcernId)
        put("text", text)
        // Null ids are put as they are.
        put("job_id", jobId)
        put("technician_id", technicianId)
        put("merchant_id", merchantId)
        put("category", category)
        put("name", name)
        put("danger", danger)
        // These four are sent for every concern, whatever the body holds. filed() assumes the same
        // values for its local confirmation.
        put("block_contact", true)
        put("window_days", ConcernRules.WINDOW_DAYS)
        put("log", true)
        put("ai_check", true)
    }
}
