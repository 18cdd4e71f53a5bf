package om.tikram.app.data.live

import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import om.tikram.app.data.model.Message
import om.tikram.app.data.repo.Remote

/** Sends a thread's held messages, ordered by seq, to the collectors of its message flow. */
internal object LiveAskMessagesPublisher {
    /**
     * The list is taken under [lock] and sent after it is released, so a slow collector never
     * holds up the writers; callers must not hold [lock], which is not reentrant.
     */
    suspend fun publish(
        channel: ProducerScope<Remote<List<Message>>>,
        lock: Mutex,
        byId: LinkedHashMap<String, Message>,
    ) {
        val messages = lock.withLock { byId.values.sortedBy { it.seq } }
        channel.send(Remote.Ready(messages))
    }
}
