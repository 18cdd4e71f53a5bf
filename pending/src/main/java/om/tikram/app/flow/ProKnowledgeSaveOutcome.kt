/*
 * Bundles the inputs for saving a knowledge draft into a suspend function that returns a
 * ProKnowledgeNote; each call passes them through withBusinessHoursRequest.
 */
package om.tikram.app.flow

import om.tikram.app.data.model.ProKnowledgeNote
import om.tikram.app.data.model.UserContext

/**
 * Construction only stores these values, and no request starts until invoke is called.
 */
internal class ProKnowledgeSaveOutcome(
    private val model: FlowModel,
    private val generation: Long,
    private val key: String?,
    private val identity: String,
    private val merchantId: String,
    private val merchant: UserContext,
    private val selectionVersion: Long,
    private val sending: KnowledgeDraft,
) : suspend () -> ProKnowledgeNote {
    /**
     * The same generation and key go both to the request and to the check object, along with the
     * merchant and selection version.
     */
    override suspend fun invoke(): ProKnowledgeNote = withBusinessHoursRequest(
        model.backend.ask,
        generation,
        key,
        ProKnowledgeSaveCurrentCheck(
            model, identity, generation, key, merchantId, merchant, selectionVersion
        ),
        ProKnowledgeSend(model, sending),
    )
}
