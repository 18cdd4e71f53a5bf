/*
 * Same route check as ProKnowledgeCurrentCheck, except that key is nullable and goes to
 * proKnowledgeRouteCurrent as it stands, null included.
 */
package om.tikram.app.flow

import om.tikram.app.data.model.UserContext

internal class ProKnowledgeSaveCurrentCheck(
    private val model: FlowModel,
    private val identity: String,
    private val generation: Long,
    private val key: String?,
    private val merchantId: String,
    private val merchant: UserContext,
    private val selectionVersion: Long,
) : () -> Boolean {
    override fun invoke(): Boolean =
        proKnowledgeRouteCurrent(model, identity, generation, key, merchantId, merchant, selectionVersion)
}
