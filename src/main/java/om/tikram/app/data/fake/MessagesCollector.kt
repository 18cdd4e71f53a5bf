/*
 * Adapts a downstream collector so each plain message list emitted into it is forwarded wrapped as
 * Remote.Ready.
 */
package om.tikram.app.data.fake

import kotlinx.coroutines.flow.FlowCollector

import om.tikram.app.data.model.Message
import om.tikram.app.data.repo.Remote

internal class MessagesCollector(
    private val downstream: FlowCollector<Remote<List<Message>>>,
) : FlowCollector<List<Message>> {
    override suspend fun emit(value: List<Message>) {
        downstream.emit(Remote.Ready(value))
    }
}
