/*
 * Runs a collector over the repository's transcript-fix stream inside the producer scope, sharing
 * the caller's lock and message map with it.
 */
package om.tikram.app.data.live

import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.sync.Mutex
import om.tikram.app.data.model.Message
import om.tikram.app.data.repo.Remote

// Collects transcript fixes for the lifetime of the channel flow.
internal suspend fun ProducerScope<Remote<List<Message>>>.collectCorrectionUpdates(
    repository: LiveTikramBackend.LiveAskRepository,
    lock: Mutex,
    byId: LinkedHashMap<String, Message>,
) {
    // Suspends until the fix stream completes or the producer is cancelled.
    repository.transcriptFixes.collect(CorrectionUpdatesCollector(repository, lock, byId, this))
}
