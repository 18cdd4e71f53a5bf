/*
 * Packs the seven route values into a no-argument Boolean function, so a caller can repeat
 * proKnowledgeRouteCurrent with them later and get a fresh answer each time.
 */
package om.tikram.app.flow

import om.tikram.app.data.model.UserContext

internal class ProKnowledgeCurrentCheck(
    private val model: FlowModel,
    private val identity: String,
    private val generation: Long,
    private val key: String,
    private val merchantId: String,
    private val merchant: UserContext,
    private val selectionVersion: Long,
) : () -> Boolean {
    override fun invoke(): Boolean =
        proKnowledgeRouteCurrent(model, identity, generation, key, merchantId, merchant, selectionVersion)
}
