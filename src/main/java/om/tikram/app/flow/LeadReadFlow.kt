/*
 * Starts one lead read: stale scope or missing identifiers give a single Loading; otherwise it
 * nests request context, auth generation and invitation collection before forwarding tagged
 * values.
 */
package om.tikram.app.flow

import kotlinx.coroutines.channels.ProducerScope

import om.tikram.app.data.model.LeadView
import om.tikram.app.data.repo.Remote

internal suspend fun leadReadFlow(
    currentScope: () -> Boolean,
    invitationId: String?,
    expectedContextKey: String?,
    model: FlowModel,
    expectedAuthGeneration: Long,
    producer: ProducerScope<Remote<ScopedProAcceptValue<LeadView>>>,
    leadToken: ProAcceptReadToken,
) = if (!currentScope() || invitationId == null || expectedContextKey == null) {
    // Any one failing condition, such as a null invitationId, yields Loading and fetches nothing.
    producer.send(Remote.Loading)
} else {
    // expectedContextKey is non-null here because of the check above.
    model.backend.ask.withRequestContext(expectedContextKey) {
        leadReadAuth(currentScope, model, expectedAuthGeneration, invitationId, producer, leadToken)
    }
}
