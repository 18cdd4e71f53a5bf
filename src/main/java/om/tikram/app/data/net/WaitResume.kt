package om.tikram.app.data.net

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.delay
import om.tikram.app.data.api.TikramApiException
import om.tikram.app.data.cmf.CmfValue

/**
 * Turns transient failures of a repeatable request into an automatic
 * wait-and-resume instead of an error.
 *
 * It only repeats operations [Transient.safeToRepeat] allows; otherwise [block]
 * runs exactly once and its exception propagates untouched.
 *
 * Once [budgetMs] has passed since the first try, the operation still does not
 * fail: it keeps retrying, spaced [CAP_MS] apart, until the line returns.
 *
 * Progress is observable through [phase] and [onPhase].
 */
class WaitResume(
    /** Injectable for tests; the real clock/delay by default. */
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val sleep: suspend (Long) -> Unit = { delay(it) },
    /** Time before retries switch to the slow background spacing. */
    private val budgetMs: Long = BUDGET_MS,
) {

    /** What the app is doing for the user right now. */
    var phase by mutableStateOf(Phase.Idle)
        private set

    /** Fired whenever [phase] changes, with the new phase. */
    var onPhase: (Phase) -> Unit = {}

    // Number of runs currently retrying, and of those past the budget.
    private val active = AtomicInteger(0)
    private val background = AtomicInteger(0)

    /** The line came back outside a timer: cut the current wait short. */
    fun tryNow() {
        kick.incrementAndGet()
    }

    private val kick = AtomicInteger(0)

    /**
     * Run a request to completion across spotty signal.
     *
     * A wait between tries is cut short by [tryNow]. A positive `Retry-After`
     * longer than the backoff is honoured, but no gap exceeds [CAP_MS].
     *
     * [checkCurrent] is called before every attempt and again around every
     * backoff, so it can abort work that is no longer wanted.
     */
    suspend fun <T> run(
        method: String,
        body: CmfValue?,
        idempotencyKey: String?,
        checkCurrent: suspend () -> Unit = {},
        block: suspend () -> T,
    ): T {
        checkCurrent()
        if (!Transient.safeToRepeat(method, body, idempotencyKey)) {
            // This path never touches the counters, so phase is left as it was.
            return block() // never repeat a write on our own
        }
        val started = clock()
        var attempt = 0
        var isActive = false
        var isBackground = false
        try {
            while (true) {
                try {
                    checkCurrent()
                    return block()
                } catch (e: CancellationException) {
                    // Coroutine cancellation throws this type, so it must be rethrown before the
                    // generic catch.
                    throw e // a user leaving is not a weak connection to wait out
                } catch (e: Exception) {
                    if (!Transient.isTransient(e)) throw e
                    checkCurrent()
                    // Each run counts once in active and once in background, however often it
                    // fails. The flags also tell the finally block exactly what to undo.
                    if (!isActive) {
                        isActive = true
                        active.incrementAndGet()
                    }
                    val elapsed = clock() - started
                    // Elapsed time includes the time spent inside block, not just the waits.
                    if (elapsed >= budgetMs && !isBackground) {
                        isBackground = true
                        background.incrementAndGet()
                    }
                    publish()

                    // The server asked for a later time: take that past our floor,
                    // but never past CAP_MS.
                    val retryAfter = (e as? TikramApiException)?.retryAfterS
                        ?.takeIf { it > 0 }
                        ?.times(1000L)
                    // Once in background, tries are spaced CAP_MS apart.
                    val floor = if (isBackground) CAP_MS else Transient.backoffMs(attempt + 1)
                    // Example: a 45 s Retry-After gives 45000 ms, which the cap cuts to 30000. A
                    // Retry-After below the floor leaves the floor as the wait.
                    val wait = retryAfter?.let { maxOf(floor, it).coerceAtMost(CAP_MS) } ?: floor
                    // This increments only after the floor is taken, so the first retry waits
                    // backoffMs(1).
                    attempt += 1
                    park(wait, checkCurrent)
                }
            }
        } finally {
            // A leak here would leave the phase claiming trouble after it ended.
            if (isBackground) background.decrementAndGet()
            if (isActive) active.decrementAndGet()
            // This republishes after the decrements, so phase drops to Idle only when no run is
            // still waiting.
            if (isActive || isBackground) publish()
        }
    }

    /** Sleep in short slices, returning early when [tryNow] is called and
     *  calling [checkCurrent] between slices. */
    private suspend fun park(ms: Long, checkCurrent: suspend () -> Unit) {
        if (ms <= 0) return
        // The kick count is read once on entry, so only a tryNow after this point ends this wait
        // early. One call wakes every run parked at that moment.
        val seen = kick.get()
        checkCurrent()
        var left = ms
        while (true) {
            if (kick.get() != seen) return
            // Example: a 1000 ms wait is five 200 ms sleeps, so a kick is noticed within about 200
            // ms.
            val slice = minOf(left, SLICE_MS)
            sleep(slice)
            left -= slice
            // The last slice skips this check because the one after the loop covers it.
            if (left <= 0) break
            checkCurrent()
        }
        checkCurrent()
    }

    @Synchronized
    private fun publish() {
        // Background wins over Waiting.
        val next = when {
            background.get() > 0 -> Phase.Background
            active.get() > 0 -> Phase.Waiting
            else -> Phase.Idle
        }
        if (next != phase) {
            phase = next
            onPhase(next)
        }
    }

    enum class Phase { Idle, Waiting, Background }

    companion object {
        /** How long we retry at normal backoff before switching to background spacing. */
        const val BUDGET_MS: Long = 180_000L

        /** Longest single gap between tries, in either phase. */
        const val CAP_MS: Long = 30_000L

        /** Longest single sleep inside a park, so kicks and [run]'s checks are
         *  observed promptly. */
        private const val SLICE_MS: Long = 200L

        /** One instance for the whole process. */
        val shared = WaitResume()
    }
}
