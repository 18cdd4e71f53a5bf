package om.tikram.app.feature.feedback

import android.util.Log
import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class FeedbackOutbox(
    private val identity: () -> FeedbackOwner?,
    private val storageLock: Mutex,
    private val drainLock: Mutex,
    @Volatile private var senderFactory: () -> FeedbackSender?,
) {
    suspend fun flushNow(scheduleRetries: Boolean): FlushResult = drainLock.withLock {
        val active = identity()
        if (active != null && !activeEligible(active)) return FlushResult(false)

        val queue = storageLock.withLock {
            // Eligibility is checked again under storageLock, since it may have changed while
            // waiting for the lock.
            if (active != null && !activeEligible(active)) {
                null
            } else {
                // Legacy rows are only promoted for the owner that is still current.
                val protectedIds = active?.takeIf { isCurrent(it) }?.let { promoteLegacyPendingRows(it) }
                pruneExpired(System.currentTimeMillis(), protectedIds ?: emptySet())
                pending()
            }
        }
        // With no active owner, expired rows are still pruned, but nothing is sent.
        if (queue == null || active == null || !activeEligible(active)) return FlushResult(false)

        val sender = senderFactory() ?: return FlushResult(false)

        var retry = false
        var retryAfterS = 0L
        // Only this owner's unclaimed reports are sent; other rows stay in storage untouched.
        val mine = queue.filter { it.owner == active.userId && it.claimedAs == null }
        for ((index, report) in mine.withIndex()) {
            if (!activeEligible(active)) break
            val step = try {
                attempt(report, sender, active)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w("FeedbackOutbox", "report ${report.id}: unexpected failure", e)
                // Re-reads the stored row, because the failure may have happened after the report
                // was posted or removed.
                val current = storageLock.withLock { pending().firstOrNull { it.id == report.id } }
                when {
                    current == null || current.status == "posted" -> Step.Done
                    !activeEligible(active) || current.owner != active.userId ->
                        Step.Later(60L, true, "retry")
                    else -> failRetryable(
                        current,
                        e.javaClass.simpleName,
                        0L,
                        "retry",
                        "retry",
                        owner = active,
                    )
                }
            }

            when (step) {
                is Step.Later -> {
                    if (step.schedule) {
                        retry = true
                        // Keeps the longest requested delay, so Again(30) followed by Later(120)
                        // schedules 120 seconds.
                        retryAfterS = max(retryAfterS, step.delayS)
                    }
                    // Everything queued after a blocked report waits behind it.
                    for (rest in mine.subList(index + 1, mine.size)) {
                        if (activeEligible(active) && rest.status == "pending") {
                            publish(waiting(rest, step.behind, step.behindRetryAfterS), active)
                        }
                    }
                    break
                }
                is Step.Again -> {
                    retry = true
                    retryAfterS = max(retryAfterS, step.delayS)
                }
                else -> Unit
            }
        }

        // If eligibility was lost mid-drain, no retry is scheduled or reported.
        if (!activeEligible(active)) return FlushResult(false)
        if (retry && scheduleRetries) {
            scheduleIfEligible(active, retryAfterS)
        }
        FlushResult(retry, retryAfterS)
    }
}
