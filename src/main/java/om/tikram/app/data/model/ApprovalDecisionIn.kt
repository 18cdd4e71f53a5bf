/*
 * Request body for an approval decision. toCmf writes the decision, whose values are the APPROVE
 * and DECLINE constants, and an optional reason.
 */
package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject
import om.tikram.app.data.cmf.cmfObject

/** Request body for an approval decision. */
data class ApprovalDecisionIn(
    val decision: String,
    val reason: String? = null,
) {
    fun toCmf(): CmfObject = cmfObject {
        put("decision", decision)
        put("reason", reason)
    }

    companion object {
        const val APPROVE = "approve"
        const val DECLINE = "decline"
    }
}
