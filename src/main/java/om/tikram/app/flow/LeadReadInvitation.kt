/*
 * Subscribes to the backend invitation flow for invitationId and collects it into a
 * LeadReadCollector, suspending until that flow completes.
 */
package om.tikram.app.flow

import kotlinx.coroutines.channels.ProducerScope

import om.tikram.app.data.model.LeadView
import om.tikram.app.data.repo.Remote

internal suspend fun leadReadInvitation(
    currentScope: () -> Boolean,
    model: FlowModel,
    invitationId: String,
    producer: ProducerScope<Remote<ScopedProAcceptValue<LeadView>>>,
    leadToken: ProAcceptReadToken,
) {
    // This is checked once before subscribing; the collector checks again on each value, because
    // the scope can change during collection.
    if (currentScope()) {
        model.backend.pro.invitation(invitationId).collect(
            LeadReadCollector(
                currentScope = currentScope,
                producer = producer,
                leadToken = leadToken,
            ),
        )
    }
}
