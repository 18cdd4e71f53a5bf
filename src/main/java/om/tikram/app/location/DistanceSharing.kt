package om.tikram.app.location

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Shares the distance to at most one job at a time, switches it off
 * when the context changes, and remembers which jobs were already asked.
 */
class DistanceSharing(
    private val scope: CoroutineScope,
    private val sender: () -> DistanceSender?,
) {
    var jobId: String? by mutableStateOf(null)
        private set

    private var contextKey: String? = null
    private var running: Job? = null
    private val asked = mutableSetOf<String>()

    /** Starts sharing for [jobId] unless it is already running. */
    fun ensure(jobId: String, contextKey: String?) {
        // Same job with a live trip: return, so a repeated call never restarts sharing.
        if (this.jobId == jobId && running?.isActive == true) return
        stop()
        // With no sender, the state stays as stop() cleared it.
        val send = sender() ?: return
        this.jobId = jobId
        this.contextKey = contextKey
        // Lazy start sets running before the body can run. Otherwise a trip that ends at once
        // would fail the identity check in finally and leave a stale jobId.
        val trip = scope.launch(start = CoroutineStart.LAZY) {
            try {
                send.run(jobId)
            } finally {
                // Only clear the state if no newer trip has replaced this one.
                if (running === coroutineContext[Job]) {
                    running = null
                    this@DistanceSharing.jobId = null
                    this@DistanceSharing.contextKey = null
                }
            }
        }
        running = trip
        trip.start()
    }

    /** Stops the running trip; with a [jobId], only if it is that job. */
    fun stop(jobId: String? = null) {
        if (jobId != null && jobId != this.jobId) return
        val trip = running
        // Cleared before cancel, so the cancelled trip's finally finds another job and leaves
        // newer state alone.
        running = null
        this.jobId = null
        contextKey = null
        trip?.cancel()
    }

    /** Stops sharing when the context moves to another key. */
    fun onContext(key: String?) {
        // A null key also counts as a move when a non-null key was stored.
        if (jobId != null && key != contextKey) stop()
    }

    fun wasAsked(jobId: String): Boolean = asked.contains(jobId)

    fun markAsked(jobId: String) {
        asked.add(jobId)
    }
}
