package om.tikram.app.data.repo

import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow

import om.tikram.app.data.api.TikramApiException
import om.tikram.app.data.net.Fetched

/**
 * The live-data engine.
 *
 * [poll] owns the lifecycle of ONE value: it re-fetches on a cadence,
 * backs off when the server is struggling, stops once the value is
 * finished, and surfaces its state as a [Remote] the screen renders
 * without caring where it came from.
 */
internal object Polling {

  // -- REFRESH CADENCES ----------------------------------------------------
  const val TRACKING_MS = 5_000L
  const val JOB_MS = 5_000L
  const val CHANGE_ORDERS_MS = 5_000L
  const val PAYMENT_MS = 10_000L
  const val PRO_EARNINGS_MS = 10_000L
  const val PRO_INVITATIONS_MS = 5_000L
  const val ACTIVE_JOBS_MS = 15_000L

  const val TURN_MS = 1_000L
  const val INVITE_ROUND_MS = 3_000L
  const val SHARE_GRACE_MS = 1_000L

  // -- UPPER BOUNDS ----------------------------------------------------------
  const val ANSWER_TURN_MAX_MS = 120_000L
  const val INVITE_ROUND_MAX_MS = 30_000L
  /**
   * In answerTurnDelayMs, 3 or more reads give 2_000 shl 3 = 16_000, which is clipped to this
   * value.
   */
  const val TURN_MAX_MS = 15_000L
  const val TRANSCRIPT_MS = 3_000L

  // -- LONG POLL -------------------------------------------------------------
  // Server-side wait of a long-poll request, in seconds.
  const val LONG_POLL_WAIT_S = 25

  /**
   * How long to wait before the next answer-turn read: starts at 2s,
   * doubles per read and is capped at [TURN_MAX_MS].
   */
  fun answerTurnDelayMs(reads: Int): Long =
    minOf(TURN_MAX_MS, 2_000L shl minOf(reads, 3))

  // -- VISIBILITY ------------------------------------------------------------
  private val wakes = MutableSharedFlow<Unit>(
    extraBufferCapacity = 1,
    onBufferOverflow = BufferOverflow.DROP_OLDEST,
  )

  fun wake() {
    wakes.tryEmit(Unit)
  }

  private const val REFRESH_BOUND_MS = 15_000L
  private val epoch = AtomicLong(0)

  internal class PollTicket {
    // Long.MIN_VALUE keeps a new ticket behind every target, since targets start at 1.
    val seen = AtomicLong(Long.MIN_VALUE)
  }

  private val tickets = ConcurrentHashMap.newKeySet<PollTicket>()

  /**
   * Starts a new refresh wave, wakes sleeping pollers and waits, at most
   * [REFRESH_BOUND_MS], until every open poller has finished a read in that
   * wave. When no poller was open, it waits a few passes for one to appear.
   */
  suspend fun refresh() {
    val target = epoch.incrementAndGet()
    // If pollers existed, the loop ends once all have caught up or all have gone.
    val started = tickets.isNotEmpty()
    withTimeoutOrNull(REFRESH_BOUND_MS) {
      var quietPasses = 0
      while (true) {
        // The snapshot lets pollers add or remove tickets while this pass checks them.
        val current = tickets.toList()
        val waiting = current.any { it.seen.get() < target }
        if (!waiting && (current.isNotEmpty() || started)) break
        // If none existed, it ends after about 16 empty passes of 20 ms, roughly 320 ms.
        if (waiting) quietPasses = 0 else if (++quietPasses > 15) break
        // The wake is repeated every pass because a SharedFlow without replay drops emissions that
        // nobody is collecting. A poller that starts pausing after one wake needs the next.
        wake()
        delay(20)
      }
    }
  }

  /**
   * Sleep up to [ms]; return early when [wake] is called.
   */
  suspend fun pause(ms: Long) {
    withTimeoutOrNull(ms) { wakes.first() }
  }

  // -- BACKOFF --------------------------------------------------------------
  // Pure policy: doubling per consecutive failure up to a ceiling, so a
  // struggling server is NEVER hammered at the base cadence.
  fun backoffMs(failures: Int): Long = if (failures <= 0) 0 else minOf(30_000L, 2_000L shl minOf(failures - 1, 4))

  /**
   * PURE decision: is this failure worth a retry at all? Transient = transport
   * (no status), 5xx, 408, 429. Anything else is terminal -- retrying a 401 /
   * 403 / 404 / 422 just floods the backend for an answer that will not change.
   */
  fun retryable(error: Throwable): Boolean =
    error !is TikramApiException ||
      error.status >= 500 || error.status == 408 || error.status == 429 || error.status == 0

  // -- ADAPTIVE CADENCE -------------------------------------------------------
  // PURE and bounded: the wait stretches toward [ceilingMs] once successful waves
  // repeat the SAME value, and snaps back to [baseMs] the instant it changes.
  // [ceilingMs] <= [baseMs] disables adaptation.
  fun quietIntervalMs(baseMs: Long, ceilingMs: Long, quietReads: Int): Long =
    if (ceilingMs <= baseMs || quietReads <= 0) baseMs else minOf(ceilingMs, baseMs shl minOf(quietReads, 20))

  // -- THE CELL --------------------------------------------------------

  /**
   * Poll [fetch] every [intervalMs], report a [Remote], and stop
   * on [isFinished].
   *
   * LIFECYCLE -- the collector decides: cancelling the collection disposes
   * the wait with it.
   *
   * FAILURE -- only a RETRYABLE error (transport / 5xx / 408 / 429) is retried,
   * and EVERY retry waits via [backoffMs] so a struggling backend is never
   * hammered. A TERMINAL 4xx surfaces once and stops -- it does not flood.
   * Either way the last good value is kept so stale data is marked, not wiped.
   *
   * A new value is emitted when [Fetched.changed] is set, when it differs
   * from the last one, or when nothing has been emitted yet.
   *
   * [intervalMs] is the BASE cadence. [maxIntervalMs] lets the wait stretch
   * while [same] reports successive reads as unchanged, snapping back to
   * [intervalMs] the moment they differ. The default leaves it flat.
   */
  fun <T> poll(
    intervalMs: Long,
    isFinished: (T) -> Boolean = { false },
    maxIntervalMs: Long = intervalMs,
    same: (T, T) -> Boolean = { a, b -> a == b },
    fetch: suspend () -> Fetched<T>,
  ): Flow<Remote<T>> = flow {
    // The ticket is registered before the first read so that refresh() counts this poller as
    // pending from the start. The finally block removes it on return, break, error or
    // cancellation.
    val ticket = PollTicket()
    tickets.add(ticket)
    try {
      emit(Remote.Loading)
      var last: T? = null
      var hasLast = false
      var failures = 0
      var quietReads = 0
      while (true) {
        // The wave is captured before the fetch. A refresh that begins during the read therefore
        // gets a later epoch and is not marked as seen by this read.
        val wave = epoch.get()
        var observed: Fetched<T>? = null
        var error: Throwable? = null
        try {
          observed = fetch()
        } catch (e: CancellationException) {
          // Cancellation is rethrown so that stopping the collector ends the loop instead of being
          // reported as Failed.
          throw e
        } catch (e: Exception) {
          error = e
        }
        if (observed == null) {
          val failure = error ?: IllegalStateException("poll produced nothing")
          emit(Remote.Failed(failure, last))
          // A failed read still counts as having seen the wave, so refresh() does not wait its
          // full bound on a failing poller.
          ticket.seen.set(wave)
          // Only TRANSIENT failures are retried, and every retry waits via the
          // backoff -- a terminal failure surfaces ONCE and stops.
          if (!retryable(failure)) break
          failures++
          if (epoch.get() == wave) pause(backoffMs(failures))
          continue
        }
        failures = 0
        // hasLast is the guard rather than a null check, because T may be nullable.
        val unchanged = hasLast && same(@Suppress("UNCHECKED_CAST") (last as T), observed.value)
        // Only cadence uses [same]. Emission below still compares with !=, so a looser [same]
        // slows polling but never hides a value.
        quietReads = if (unchanged) quietReads + 1 else 0
        // Emit only when the read advertises a change, the value differs,
        // or the stream has not yet reached Ready.
        if (observed.changed || !hasLast || observed.value != last) {
          last = observed.value
          hasLast = true
          emit(Remote.Ready(observed.value))
        }
        // The wave is marked seen only after any emit. A refresh() caller resumes once the fresh
        // value has gone out.
        ticket.seen.set(wave)
        // A refresh started during this read: read again at once.
        if (epoch.get() != wave) continue
        if (isFinished(observed.value)) return@flow
        // With a base of 5_000 and a ceiling of 20_000, the waits after 0, 1 and 2 quiet reads are
        // 5_000, 10_000 and 20_000.
        pause(quietIntervalMs(intervalMs, maxIntervalMs, quietReads))
      }
    } finally {
      tickets.remove(ticket)
    }
  }
}
