package om.tikram.app.data.repo

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.launch

/**
 * One shared poll per key, kept alive with a short grace window.
 *
 * A second collector of the same key attaches to the existing poll and reads
 * the same replayed value, so each key is polled once however many collectors
 * there are.
 *
 * A poll is kept alive for [graceMs] after its last collector leaves, so a
 * collector that leaves and comes back within that window does not restart it.
 */
class SharedPolls<K : Any, T>(
    private val scope: CoroutineScope,
    private val graceMs: Long = Polling.SHARE_GRACE_MS,
    private val start: (K) -> Flow<Remote<T>>,
) {
    private inner class Entry(key: K) {
        // Each entry runs under its own supervisor job so it can be cancelled
        // on its own; when the upstream completes it removes itself via `ended`.
        val job = SupervisorJob(scope.coroutineContext[Job])
        var users = 0
        var idle: Job? = null
        /**
         * Lazily starts the upstream at the first collector and never stops it on its own; only
         * cancelling job ends it.
         */
        val flow = start(key)
            .onCompletion { ended(key, this@Entry) }
            .shareIn(CoroutineScope(scope.coroutineContext + job), SharingStarted.Lazily, replay = 1)
    }

    private val lock = Any()
    private val entries = HashMap<K, Entry>()

    operator fun get(key: K): Flow<Remote<T>> = flow {
        val entry: Entry
        val reattached: Boolean
        synchronized(lock) {
            val existing = entries[key]
            reattached = existing != null
            entry = existing ?: Entry(key).also { entries[key] = it }
            entry.users++
            entry.idle?.cancel()
            entry.idle = null
        }
        // A subscriber joining a poll whose last value is a failure wakes the
        // poller so it gets another try instead of only seeing the failure.
        if (reattached && entry.flow.replayCache.lastOrNull() is Remote.Failed) {
            Polling.wake()
        }
        // The finally block releases on cancellation and on completion alike, so users counts only
        // live collectors.
        try {
            emitAll(entry.flow)
        } finally {
            release(key, entry)
        }
    }

    private fun ended(key: K, entry: Entry) = synchronized(lock) {
        // The upstream completed: the entry removes itself from the map, unless
        // a successor has already taken the slot, and stops if nobody collects it.
        if (entries[key] === entry) entries.remove(key)
        if (entry.users == 0) stop(entry)
    }

    private fun release(key: K, entry: Entry) = synchronized(lock) {
        // With other collectors left the poll keeps running; an entry no longer mapped (cleared,
        // ended or replaced) gets no grace window and stops at once.
        if (--entry.users > 0) return@synchronized
        if (entries[key] !== entry) return@synchronized stop(entry)
        entry.idle = scope.launch {
            delay(graceMs)
            // Rechecked under the lock, since during the delay a collector may have reattached or
            // clear may have unmapped the key.
            synchronized(lock) {
                if (entry.users == 0 && entries[key] === entry) {
                    entries.remove(key)
                    stop(entry)
                }
            }
        }
    }

    private fun stop(entry: Entry) {
        entry.idle?.cancel()
        entry.idle = null
        entry.job.cancel()
    }

    fun clear() = synchronized(lock) {
        // Idle entries are stopped now; entries still collected are stopped
        // when their last collector releases them, as they are no longer mapped.
        val snapshot = entries.values.toList()
        entries.clear()
        snapshot.forEach { if (it.users == 0) stop(it) }
    }

    val size: Int get() = synchronized(lock) { entries.size }
}
