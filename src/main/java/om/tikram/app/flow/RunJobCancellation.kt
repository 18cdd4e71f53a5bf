/*
 * Cancels a job only after re-fetching its cancellation quote, writing outcomes into Compose
 * states the caller owns. The cancel request is sent only when the fresh quote can confirm and
 * equals the quote the user saw. An API error reloads the job and refreshes the quote.
 */
package om.tikram.app.flow

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import om.tikram.app.data.api.TikramApiException
import om.tikram.app.data.model.CancelJobIn
import om.tikram.app.data.model.CancellationQuote
import om.tikram.app.data.model.Job

internal suspend fun runJobCancellation(
    scope: JobCancellationScope,
    currentQuote: CancellationQuote?,
    model: FlowModel,
    job: Job,
    quote: MutableState<CancellationQuote?>,
    failed: MutableState<Boolean>,
    confirmedReasonCode: String?,
    cancelled: MutableState<Boolean>,
    sending: MutableState<Boolean>,
) {
    try {
        val freshQuote = requestFreshQuote(model, job, scope)
        // Each suspension is followed by this check, so a result for a job or scope that changed
        // meanwhile is dropped without touching state.
        if (!model.isCurrent(job, scope)) return

        when {
            freshQuote == null || !cancellationQuoteCanConfirm(freshQuote) -> {
                quote.value = freshQuote
                failed.value = true
            }
            // The user confirmed currentQuote, so a changed quote falls to the else branch: the
            // new quote is shown and the attempt fails instead of cancelling on unseen terms.
            freshQuote == currentQuote -> {
                quote.value = freshQuote
                val returned = model.backend.scopedCancellationRequest(scope) {
                    model.backend.jobs.cancelJob(scope.jobId, CancelJobIn(confirmedReasonCode))
                }
                if (!model.isCurrent(job, scope)) return
                // Only a response this check accepts counts as cancelled; anything else marks the
                // attempt failed.
                if (isConfirmedJobCancellation(scope, returned)) {
                    model.confirmJobCancellation(scope)
                    cancelled.value = true
                    model.retry()
                } else {
                    failed.value = true
                }
            }
            else -> {
                quote.value = freshQuote
                failed.value = true
            }
        }
    } catch (error: CancellationException) {
        // Rethrown so coroutine cancellation propagates instead of being reported as a failure.
        throw error
    } catch (error: TikramApiException) {
        if (!model.isCurrent(job, scope)) return
        failed.value = true
        // Reload the job and, if it is still the same one, refresh the quote shown to the user.
        try {
            val currentJob = model.backend.scopedCancellationRequest(scope) { model.backend.jobs.jobNow(scope.jobId) }
            // The refresh is skipped unless the reloaded job still has the scope's job id and home
            // id.
            if (!model.isCurrent(job, scope) || currentJob?.id != scope.jobId || currentJob?.homeId != scope.storedHomeId) return
            model.retry()
            val refreshedQuote = requestFreshQuote(model, job, scope)
            if (model.isCurrent(job, scope)) quote.value = refreshedQuote
        } catch (refreshError: Exception) {
            if (refreshError is CancellationException) throw refreshError
            if (model.isCurrent(job, scope)) failed.value = true
        }
    } catch (error: Exception) {
        if (model.isCurrent(job, scope)) failed.value = true
    } finally {
        // Runs on every path, but clears the sending flag only for a still-current job and scope.
        if (model.isCurrent(job, scope)) sending.value = false
    }
}
