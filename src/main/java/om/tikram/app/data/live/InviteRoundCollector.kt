/*
 * Adapts a producer scope into a flow collector, so every emitted invite round value is sent on
 * that channel in order.
 */
package om.tikram.app.data.live

import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.FlowCollector

import om.tikram.app.data.model.InviteRound
import om.tikram.app.data.repo.Remote

internal class InviteRoundCollector(
    private val channel: ProducerScope<Remote<InviteRound>>,
) : FlowCollector<Remote<InviteRound>> {
    override suspend fun emit(value: Remote<InviteRound>) {
        channel.send(value)
    }
}
