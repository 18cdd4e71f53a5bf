/*
 * A suspend function returning model.backend.pro.proKnowledge(), so it can be passed as a request.
 */
package om.tikram.app.flow

import om.tikram.app.data.model.ProKnowledge

internal class ProKnowledgeFetch(
    private val model: FlowModel,
) : suspend () -> ProKnowledge {
    override suspend fun invoke(): ProKnowledge =
        model.backend.pro.proKnowledge()
}
