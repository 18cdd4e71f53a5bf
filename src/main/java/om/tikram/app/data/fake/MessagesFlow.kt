package om.tikram.app.data.fake

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import om.tikram.app.data.model.Message
import om.tikram.app.data.repo.Remote

/**
 * Wrap the in-memory `Flow<List<Message>>` as `Flow<Remote<List<Message>>>`
 * — emits Ready only; no loading/error branches.
 */
class MessagesFlow(
    private val source: Flow<List<Message>>,
) : Flow<Remote<List<Message>>> {
    override suspend fun collect(collector: FlowCollector<Remote<List<Message>>>) {
        // Each collect starts a fresh collection of source, and every list maps to exactly one
        // Ready.
        source.collect(MessagesCollector(collector))
    }
}
