package om.tikram.app.feature.feedback

import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import om.tikram.app.data.api.TikramApiException

class FeedbackOutbox(
    private val scope: CoroutineScope,
    private val appVersion: () -> Int,
) {
    private val state = MutableStateFlow<Map<String, ReportOutcome>>(emptyMap())

    private suspend fun finish(r: QueuedReport, queueFailed: Boolean, active: FeedbackOwner): Step {
        if (!commit(active) {
                // The claim is marked and Filed is published only when remove(r) returns true.
                if (remove(r)) {
                    markSourceClaimCompleted(r.id, active.userId)
                    publishRaw(
                        ReportOutcome(
                            r.id,
                            ReportOutcome.State.Filed,
                            r.issueNumber,
                            r.issueUrl,
                            r.reference,
                            if (queueFailed) "filing_failed" else null,
                            owner = r.owner,
                        )
                    )
                }
            }) return Step.Done
        return Step.Done
    }

    private suspend fun refused(r: QueuedReport, e: TikramApiException, active: FeedbackOwner): Step {
        return when {
            e.status == 401 -> {
                publish(waiting(r, "sign_in", retryAfterS = null), active)
                // Nothing is retried until the user signs in again.
                Step.Later(0L, false, "sign_in")
            }

            e.status == 429 -> {
                // Honour the server's Retry-After, capped at ten minutes.
                val wait = (e.retryAfterS ?: 10 * 60).coerceIn(0, 600)
                failRetryable(
                    r = r,
                    error = e.code,
                    delayS = wait.toLong(),
                    waitingReason = "rate_limited",
                    errorState = "rate_limited",
                    publicRetryAfterS = wait,
                    active = active,
                )
            }

            // Status 0, timeouts and server errors are treated as transient; a base delay of zero
            // leaves the spacing to retryDelayS.
            e.status >= 500 || e.status == 408 || e.status == 0 ->
                failRetryable(r, e.code, 0L, "retry", "retry", null, active)

            else -> {
                // Any other client error is final: drop the report and show the refusal.
                commit(active) {
                    // Same rule as in finish: only a successful remove(r) marks the claim and
                    // publishes the outcome.
                    if (remove(r)) {
                        markSourceClaimCompleted(r.id, active.userId)
                        publishRaw(
                            ReportOutcome(
                                r.id,
                                ReportOutcome.State.Rejected,
                                code = e.code,
                                message = e.message,
                                owner = r.owner,
                            )
                        )
                    }
                }
                Step.Done
            }
        }
    }

    /**
     * The exception's class name is recorded as the error code.
     */
    private suspend fun later(r: QueuedReport, t: IOException, active: FeedbackOwner): Step =
        failRetryable(r, t.javaClass.simpleName, 0L, "offline", "offline", null, active)

    /**
     * Retry attempts accumulate across calls; a change of app version
     * restarts the count at one.
     */
    private suspend fun failRetryable(
        r: QueuedReport,
        error: String,
        delayS: Long,
        waitingReason: String,
        errorState: String,
        publicRetryAfterS: Int? = null,
        active: FeedbackOwner,
    ): Step {
        val version = appVersion()
        val attempts = if (r.attemptVersion != version) {
            1
        } else {
            // Saturates at Int.MAX_VALUE so the count never wraps to a negative number.
            if (r.attempts == Int.MAX_VALUE) Int.MAX_VALUE else r.attempts + 1
        }
        val next = r.copy(
            attempts = attempts,
            attemptVersion = version,
            error = error,
        )
        val appliedDelay = retryDelayS(attempts, delayS)
        // For rate limiting, the published retry time is the delay actually applied by
        // retryDelayS, not the requested one, so both agree.
        val retryAfter = if (errorState == "rate_limited") {
            appliedDelay.toInt()
        } else {
            publicRetryAfterS
        }
        val counted = commit(active) {
            if (save(next)) publishRaw(waiting(r, waitingReason, retryAfter))
        }
        // If the commit did not go through, or this owner is no longer eligible, no retry is
        // scheduled.
        if (!counted || !activeEligible(active)) return Step.Done
        return Step.Later(appliedDelay, true, errorState, retryAfter)
    }

    fun retry(id: String) {
        scope.launch { retryNow(id) }
    }
}
