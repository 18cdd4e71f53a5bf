package om.tikram.app.location

import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CancellationException

import om.tikram.app.data.api.TikramApiException
import om.tikram.app.data.model.LocationAck
import om.tikram.app.data.model.LocationPingsIn

/**
 * Posts the trip's recent fixes as job location pings, one batch per
 * [intervalMs] tick.
 *
 * Fixes older than [MAX_FIX_AGE_MS] are dropped before posting and a batch
 * holds at most 20 points, the oldest going first. A batch stays queued until
 * the server accepts it: a network failure or an unhandled status retries it
 * on the next tick, and 429 waits for the server's Retry-After. 409 stops the
 * sender with [SenderStop.NotEnRoute]; 401, 403, 404, 422 and 426 stop it with
 * [SenderStop.Refused]. Whenever [run] ends, by a stop, an error or
 * cancellation, the [TripFixes] are switched off.
 */
class DistanceSender(
    private val post: suspend (LocationPingsIn) -> LocationAck,
    private val fixes: TripFixes,
    private val nowMs: () -> Long = System::currentTimeMillis,
    private val sleep: suspend (Long) -> Unit = { kotlinx.coroutines.delay(it) },
    private val intervalMs: Long = INTERVAL_MS,
) {

    suspend fun run(jobId: String): SenderStop {
        fixes.start()
        try {
            // Fixes not yet accepted by the server, oldest first.
            val pending = ArrayList<TripFix>()
            // Time of the last fix queued, whether or not it was posted.
            var lastDelivered: Long? = null
            while (true) {
                var waitMs = intervalMs
                // Without a permission there is nothing to read; keep asking
                // on later ticks.
                if (fixes.permitted()) {
                    val current = fixes.latest()
                    // A provider fix read again on the next tick has the same time and is queued
                    // once. With a 10 s update interval and a 15 s tick, some ticks repeat a fix.
                    if (current != null && current.atMs != lastDelivered) {
                        pending.add(current)
                        lastDelivered = current.atMs
                    }
                    val newest = nowMs()
                    // Age is wall clock minus fix time. A fix stops being sent 110 s after it was
                    // taken, roughly 7 ticks of 15 s.
                    pending.removeAll { newest - it.atMs > MAX_FIX_AGE_MS }
                    // Keep at most 20 points, dropping the oldest first.
                    while (pending.size > 20) pending.removeAt(0)
                    if (pending.isNotEmpty()) {
                        try {
                            post(LocationPingsIn(jobId, pending.map { it.toPing() }))
                            // Cleared only after post returns, so any thrown failure leaves the
                            // batch queued.
                            pending.clear()
                        } catch (cancelled: CancellationException) {
                            // Cancellation propagates so the finally block still switches fixes
                            // off.
                            throw cancelled
                        } catch (stop: TikramApiException) {
                            when (stop.status) {
                                401, 403, 404, 422, 426 -> return SenderStop.Refused
                                409 -> return SenderStop.NotEnRoute
                                // The longer wait applies to this tick only; later ticks go back
                                // to intervalMs.
                                429 -> waitMs = retryWaitMs(stop.retryAfterS)
                                // Other statuses keep the batch for the next tick.
                            }
                        } catch (_: IOException) {
                            // Transient network trouble: the batch is retried next tick.
                        }
                    }
                }
                // Also sleeps when permission is missing, so a later grant is picked up within one
                // interval.
                sleep(waitMs)
            }
        } finally {
            fixes.stop()
        }
    }

    companion object {
        /** Default time between posts. */
        const val INTERVAL_MS = 15_000L

        /** Fixes older than this are dropped before posting. */
        const val MAX_FIX_AGE_MS = 110_000L

        /** Wait after a 429 without a usable Retry-After. */
        const val DEFAULT_RETRY_MS = 10_000L

        /**
         * A retryAfterS of 5 gives 5_000 ms. A null, zero or negative value gives
         * DEFAULT_RETRY_MS.
         */
        fun retryWaitMs(retryAfterS: Int?): Long =
            retryAfterS?.takeIf { it > 0 }?.let { maxOf(1_000L, it * 1000L) } ?: DEFAULT_RETRY_MS

        // UTC timestamp with a fixed Z suffix, to the second.
        fun utc(epochMs: Long): String =
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT)
                .apply { timeZone = TimeZone.getTimeZone("UTC") }
                .format(Date(epochMs))
    }
}
