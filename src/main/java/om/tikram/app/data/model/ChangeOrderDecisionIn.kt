package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject
import om.tikram.app.data.cmf.cmfObject

/**
 * A customer decision on a ChangeOrder, written to CMF.
 *
 * camelCase → CMF: `clientDecisionId` → `client_decision_id`,
 * `amountBaisa` → `amount_baisa`; `version`/`reason` are already one word.
 * `amountBaisa` and `reason` are optional and default to null.
 */
data class ChangeOrderDecisionIn(
    val clientDecisionId: String,
    val version: Int,
    val amountBaisa: Long? = null,
    val reason: String? = null,
) {
    /**
     * Keys are the snake_case forms listed above. amountBaisa and reason are passed to put even
     * when they are null.
     */
    fun toCmf(): CmfObject = cmfObject {
        put("client_decision_id", clientDecisionId)
        put("version", version)
        put("amount_baisa", amountBaisa)
        put("reason", reason)
    }
}
