/*
 * Runs the lead invitation read inside model.backend.ask.withAuthGeneration for
 * expectedAuthGeneration and returns whatever that wrapper returns.
 */
package om.tikram.app.flow

import kotlinx.coroutines.channels.ProducerScope

import om.tikram.app.data.model.LeadView
import om.tikram.app.data.repo.Remote

internal suspend fun leadReadAuth(
    currentScope: () -> Boolean,
    model: FlowModel,
    expectedAuthGeneration: Long,
    invitationId: String,
    producer: ProducerScope<Remote<ScopedProAcceptValue<LeadView>>>,
    leadToken: ProAcceptReadToken,
) = model.backend.ask.withAuthGeneration(expectedAuthGeneration) {
    // Every argument is forwarded untouched; only the generation is consumed by the wrapper.
    leadReadInvitation(currentScope, model, invitationId, producer, leadToken)
}
