package om.tikram.app.data.live

import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import om.tikram.app.data.model.Message
import om.tikram.app.data.model.keepingTranscript
import om.tikram.app.data.repo.Remote

// Merges heard messages of this thread into the held messages and republishes
// the list when it changed.
internal class HeardUpdatesCollector(
    private val threadId: String,
    private val lock: Mutex,
    private val byId: LinkedHashMap<String, Message>,
    private val channelScope: ProducerScope<Remote<List<Message>>>,
) : FlowCollector<Pair<String, Message>> {

    override suspend fun emit(pair: Pair<String, Message>) {
        val (noteThreadId, incoming) = pair
        // Notes from other threads are skipped before taking the lock.
        if (noteThreadId != threadId) return
        val changed = lock.withLock {
            val held = byId[incoming.id]
            // Keep the transcript already held on this message.
            val updated = held?.keepingTranscript(incoming) ?: incoming
            if (held == updated) return@withLock false
            // A new id goes to the end of the insertion order. A known id keeps its position.
            byId[incoming.id] = updated
            true
        }
        if (changed) {
            // Called outside withLock since publish takes the same non-reentrant lock.
            LiveAskMessagesPublisher.publish(channelScope, lock, byId)
        }
    }
}
