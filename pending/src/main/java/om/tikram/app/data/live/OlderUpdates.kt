/*
 * Pages older messages into the shared byId map on each olderRequests emission, changing the
 * cursor and map only under lock, then republishes.
 */
package om.tikram.app.data.live

import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import om.tikram.app.data.model.Message
import om.tikram.app.data.repo.Remote
import kotlin.jvm.internal.Ref

private suspend fun LiveTikramBackend.LiveAskRepository.olderUpdates(
    threadId: String, lock: Mutex,
    backend: LiveTikramBackend, channel: ProducerScope<Remote<List<Message>>>,
    beforeCursor: Ref.ObjectRef<Long?>, byId: LinkedHashMap<String, Message>,
) {
    olderRequests.collect { cursor ->
        // Walk further back from the oldest turn we hold, and add those turns in
        // beneath the ones already on the conversation.
        val page = backend.service.messages(threadId, before = beforeCursor.element)
        val next = page.nextBefore
        lock.withLock {
            // A null nextBefore keeps the cursor, so the next request repeats this page.
            next?.let { beforeCursor.element = it }
            val known = byId.keys
            val olderTurns = page.messages
                .sortedBy { it.createdAt }
                .filter { it.id !in known }
                .associateBy { it.id }
            // Only unseen ids are added, appended in createdAt order after the existing entries.
            byId.putAll(olderTurns)
        }
        LiveAskMessagesPublisher.publish(channel, lock, byId)
    }
}
