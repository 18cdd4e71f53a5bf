/*
 * A suspend function that sends sending.body() through addProKnowledgeNote and returns the
 * resulting note.
 */
package om.tikram.app.flow

import om.tikram.app.data.model.ProKnowledgeNote

internal class ProKnowledgeSend(
    private val model: FlowModel,
    private val sending: KnowledgeDraft,
) : suspend () -> ProKnowledgeNote {
    override suspend fun invoke(): ProKnowledgeNote =
        model.backend.pro.addProKnowledgeNote(sending.body())
}
