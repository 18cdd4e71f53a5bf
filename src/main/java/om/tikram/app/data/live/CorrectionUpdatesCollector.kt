/*
 * Reacts to message ids from the fix stream by writing the stored fix into the held message under
 * the lock, then republishes only on a real change.
 */
package om.tikram.app.data.live

import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import om.tikram.app.data.model.Message
import om.tikram.app.data.repo.Remote

// Applies the latest transcript fix for a message id to the held message and
// republishes the list when it changed.
internal class CorrectionUpdatesCollector(
    private val repository: LiveTikramBackend.LiveAskRepository,
    private val lock: Mutex,
    private val byId: LinkedHashMap<String, Message>,
    private val channelScope: ProducerScope<Remote<List<Message>>>,
) : FlowCollector<String> {

    override suspend fun emit(messageId: String) {
        // Ids with no stored fix are ignored.
        val transcript = repository.latestFixes[messageId] ?: return
        val changed = lock.withLock {
            val held = byId[messageId] ?: return@withLock false
            val updated = held.copy(transcript = transcript)
            // An equal copy means the fix is already applied, so nothing is written or published.
            if (held == updated) return@withLock false
            byId[messageId] = updated
            true
        }
        // Publishing runs after withLock returns, and the same lock is handed to the publisher.
        if (changed) {
            LiveAskMessagesPublisher.publish(channelScope, lock, byId)
        }
    }
}
