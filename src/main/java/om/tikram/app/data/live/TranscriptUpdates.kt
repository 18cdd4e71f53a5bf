package om.tikram.app.data.live

import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import om.tikram.app.data.model.Message
import om.tikram.app.data.model.keepingTranscript
import om.tikram.app.data.repo.Remote

/** Every few seconds, picks up voice-note transcripts that landed late. */
internal suspend fun LiveTikramBackend.LiveAskRepository.transcriptUpdates(
    lock: Mutex,
    backend: LiveTikramBackend,
    byId: LinkedHashMap<String, Message>,
    channel: ProducerScope<Remote<List<Message>>>,
) {
    // Voice-note transcripts land late. Watch the loaded voice notes that are still
    // transcribing and paint the text into them as it arrives.
    while (currentCoroutineContext().isActive) {
        delay(3_000)
        // Ids are copied under the lock so the network calls below run without holding it.
        val pending = lock.withLock { byId.values.filter { it.transcript?.status == "pending" }.map { it.id } }
        if (pending.isEmpty()) continue
        var changed = false
        for (id in pending) {
            // Cancellation is rethrown to end the loop; any other failure skips that id until the
            // next tick.
            val fresh = try {
                backend.service.transcript(id)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            } ?: continue
            lock.withLock {
                // Messages with a fix still on record are left untouched.
                if (latestFixes.containsKey(id)) return@withLock
                // The message may have left the map while its transcript was being fetched.
                val current = byId[id] ?: return@withLock
                val updated = current.keepingTranscript(current.copy(transcript = fresh))
                // Only a real change marks the tick for publishing, so idle polls emit nothing.
                if (updated != current) {
                    byId[id] = updated
                    changed = true
                }
            }
        }
        if (changed) LiveAskMessagesPublisher.publish(channel, lock, byId)
    }
}
