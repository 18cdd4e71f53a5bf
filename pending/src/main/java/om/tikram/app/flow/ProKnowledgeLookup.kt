/*
 * Runs one pro knowledge fetch through withBusinessHoursRequest, with model.backend.ask,
 * generation, key, a ProKnowledgeCurrentCheck built from the same route values, and
 * ProKnowledgeFetch.
 */
package om.tikram.app.flow

import om.tikram.app.data.model.ProKnowledge
import om.tikram.app.data.model.UserContext

internal class ProKnowledgeLookup(
    private val model: FlowModel,
    private val generation: Long,
    private val key: String,
    private val identity: String,
    private val merchantId: String,
    private val merchant: UserContext,
    private val selectionVersion: Long,
) : suspend () -> ProKnowledge {
    override suspend fun invoke(): ProKnowledge = withBusinessHoursRequest(
        model.backend.ask,
        generation,
        key,
        ProKnowledgeCurrentCheck(
            model, identity, generation, key, merchantId, merchant, selectionVersion
        ),
        ProKnowledgeFetch(model),
    )
}
