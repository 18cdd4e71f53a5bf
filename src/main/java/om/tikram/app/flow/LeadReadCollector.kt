/*
 * Receives each Remote<LeadView> from the invitation flow, tags it with leadToken via
 * tagProAcceptRead, and sends it into producer only while currentScope() still holds.
 */
package om.tikram.app.flow

import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.FlowCollector

import om.tikram.app.data.model.LeadView
import om.tikram.app.data.repo.Remote

internal class LeadReadCollector(
    private val currentScope: () -> Boolean,
    private val producer: ProducerScope<Remote<ScopedProAcceptValue<LeadView>>>,
    private val leadToken: ProAcceptReadToken,
) : FlowCollector<Remote<LeadView>> {
    override suspend fun emit(value: Remote<LeadView>) {
        // A value that arrives after the scope has changed is dropped, not sent; send suspends
        // while the channel is full, which holds back the upstream flow.
        if (currentScope()) producer.send(tagProAcceptRead(value, leadToken))
    }
}
