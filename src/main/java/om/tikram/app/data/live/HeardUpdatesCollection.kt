/*
 * Runs a collector over the repository's heard-note stream for one thread id inside the producer
 * scope, sharing the caller's lock and map.
 */
package om.tikram.app.data.live

import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.sync.Mutex
import om.tikram.app.data.model.Message
import om.tikram.app.data.repo.Remote

// Collects heard messages for the lifetime of the channel flow.
internal suspend fun ProducerScope<Remote<List<Message>>>.collectHeardUpdates(
    repository: LiveTikramBackend.LiveAskRepository,
    threadId: String,
    lock: Mutex,
    byId: LinkedHashMap<String, Message>,
) {
    // Suspends until the note stream completes or the producer is cancelled.
    repository.heardNotes.collect(HeardUpdatesCollector(threadId, lock, byId, this))
}
