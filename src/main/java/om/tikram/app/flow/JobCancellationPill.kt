/*
 * Shows a cancel pill and sheet for one job, loading a cancellation quote and sending the
 * cancellation only while the session, auth generation, active context and job home still match
 * what was captured. JobCancellationControl builds a JobCancellationScope from these values, and
 * all local UI state is keyed on it, so any change resets the quote, flags and reason. Every async
 * step checks the live values again through isCurrent before it writes state. Backend calls go
 * through scopedCancellationRequest, so they run under the scope's auth generation and context
 * key. Confirmation is handed to submitCancellation, whose callbacks write back into this state.
 */
package om.tikram.app.flow

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import om.tikram.app.R
import om.tikram.app.data.model.CancelJobIn
import om.tikram.app.data.model.CancellationQuote
import om.tikram.app.data.model.Job
import om.tikram.app.data.repo.TikramBackend
import om.tikram.app.feature.job.CancellationActionPill
import om.tikram.app.feature.job.JobCancellationSheet

@Composable
internal fun JobCancellationControl(
    job: Job,
    model: FlowModel,
    modifier: Modifier = Modifier,
    onStartNew: () -> Unit
) {
    val sessionState by model.backend.session.state.collectAsStateWithLifecycle()
    val contextState by model.backend.contexts.active.collectAsStateWithLifecycle()
    val activeContextKey = contextState?.key
    val contextVersion = model.backend.contexts.selectionVersion
    // The scope is null unless the session is signed in with a non-blank verified user id, the
    // context key is non-blank and the job's homeId is non-blank. For example, a job whose homeId
    // is "" gives null, which hides the pill and skips the quote load.
    val currentCancellationScope = remember(
        job.id,
        job.homeId,
        sessionState.verifiedUserId,
        sessionState.authGeneration,
        activeContextKey,
        contextVersion
    ) {
        val verifiedUserId = sessionState.verifiedUserId?.takeIf {
            sessionState.signedIn && it.isNotBlank()
        }
        val contextKey = contextState?.key?.takeIf { it.isNotBlank() }
        val storedHomeId = job.homeId?.takeIf { it.isNotBlank() }
        if (verifiedUserId != null && contextKey != null && storedHomeId != null) {
            JobCancellationScope(
                userId = verifiedUserId,
                authGeneration = sessionState.authGeneration,
                contextKey = contextKey,
                contextVersion = contextVersion,
                jobId = job.id,
                storedHomeId = storedHomeId
            )
        } else {
            null
        }
    }
    val coroutineScope = rememberCoroutineScope()
    // Keyed on the scope, so a new user, auth generation, context or job drops the old quote,
    // flags and reason rather than carrying them over.
    var quote by remember(currentCancellationScope) {
        mutableStateOf<CancellationQuote?>(null)
    }
    var loading by remember(currentCancellationScope) { mutableStateOf(false) }
    var sending by remember(currentCancellationScope) { mutableStateOf(false) }
    var shown by remember(currentCancellationScope) { mutableStateOf(false) }
    var cancelled by remember(currentCancellationScope) { mutableStateOf(false) }
    var reasonCode by remember(currentCancellationScope) { mutableStateOf<String?>(null) }
    var quoteUnavailable by remember(currentCancellationScope) {
        mutableStateOf(false)
    }
    // When the scope changes or the control leaves composition, the confirmed cancellation the
    // model holds for the old scope is cleared, since onDispose captures the scope of its own
    // effect.
    DisposableEffect(model, currentCancellationScope) {
        onDispose {
            model.clearConfirmedJobCancellation(currentCancellationScope)
        }
    }

    // Compares the candidate against the live session and context, not the composed snapshot.
    fun isCurrent(candidate: JobCancellationScope): Boolean {
        // Reads the state flows' current values, so a session change that has not recomposed yet
        // is still caught.
        val session = model.backend.session.state.value
        return jobCancellationScopeMatches(
            candidate,
            session.signedIn,
            session.verifiedUserId,
            session.authGeneration,
            model.backend.contexts.active.value?.key,
            model.backend.contexts.selectionVersion,
            job
        )
    }

    // Returns null if the scope goes stale at any of three checks, or if the fresh job no longer
    // has the scope's id or home or no longer offers "cancel". The quote is fetched only after the
    // job itself passes these checks.
    suspend fun requestFreshQuote(
        scope: JobCancellationScope
    ): CancellationQuote? {
        if (!isCurrent(scope)) return null
        val freshJob = scopedCancellationRequest(model.backend, scope) {
            model.backend.jobs.jobNow(scope.jobId)
        } ?: return null
        val quoteIsCurrent = isCurrent(scope) &&
            freshJob.id == scope.jobId &&
            freshJob.homeId == scope.storedHomeId &&
            "cancel" in freshJob.actions
        if (!quoteIsCurrent) return null

        val freshQuote = scopedCancellationRequest(model.backend, scope) {
            model.backend.jobs.cancellationQuote(scope.jobId)
        }
        if (!isCurrent(scope)) return null
        return freshQuote
    }

    // Loads the first quote once per scope. A null scope requests nothing and leaves loading
    // false.
    LaunchedEffect(currentCancellationScope) {
        val scope = currentCancellationScope ?: return@LaunchedEffect
        loading = true
        quoteUnavailable = false
        try {
            val freshQuote = requestFreshQuote(scope)
            if (isCurrent(scope)) {
                if (freshQuote == null) {
                    quoteUnavailable = true
                } else {
                    quote = freshQuote
                }
            }
        } catch (cause: CancellationException) {
            // Rethrown so that coroutine cancellation ends the load instead of being shown as an
            // unavailable quote.
            throw cause
        } catch (_: Exception) {
            if (isCurrent(scope)) quoteUnavailable = true
        } finally {
            // Skipped for a stale scope, because remember has already given the new scope fresh
            // state.
            if (isCurrent(scope)) loading = false
        }
    }
    fun refreshQuote() {
        val scope = currentCancellationScope ?: return
        // Blocks overlapping loads and refreshes during a send. Clearing the quote stops confirm
        // from acting on the old quote while the new one loads.
        if (loading || sending || !isCurrent(scope)) return
        loading = true
        quote = null
        quoteUnavailable = false
        coroutineScope.launch {
            try {
                val freshQuote = requestFreshQuote(scope)
                if (isCurrent(scope)) {
                    if (freshQuote == null) quoteUnavailable = true else quote = freshQuote
                }
            } catch (cause: CancellationException) {
                throw cause
            } catch (_: Exception) {
                if (isCurrent(scope)) quoteUnavailable = true
            } finally {
                if (isCurrent(scope)) loading = false
            }
        }
    }
    // A stage of "request" or "booking" from the quote wins. Otherwise the job status decides, so
    // status "assigned" with no quote gives "booking", and status "completed" gives null, which
    // hides both pill and sheet.
    val stage = quote?.stage?.takeIf { it == "request" || it == "booking" } ?: when (job.status) {
        "booked", "assigned" -> "booking"
        "awaiting_approval", "inviting" -> "request"
        else -> null
    }
    // The pill needs a scope, a known stage, "cancel" among the job actions, and no cancellation
    // made in this scope yet.
    if (currentCancellationScope != null && stage != null && "cancel" in job.actions && !cancelled) {
        CancellationActionPill(
            stage = stage,
            onClick = { shown = true; refreshQuote() },
            enabled = !sending,
            modifier = modifier
        )
    }
    if (shown && stage != null) {
        JobCancellationSheet(
            stage = stage,
            quote = quote,
            loading = loading,
            sending = sending,
            error = if (quoteUnavailable) stringResource(R.string.mf_state_error_title) else null,
            selectedReason = reasonCode,
            onReason = {
                reasonCode = it?.takeIf(CancelJobIn.REASON_CODES::contains)
            },
            onConfirm = confirm@{
                val scope = currentCancellationScope ?: return@confirm
                val currentQuote = quote ?: return@confirm
                // Confirm does nothing unless a quote is loaded, cancellationQuoteCanConfirm
                // accepts it, no load or send is running, and the scope is still current.
                val canConfirm = !loading &&
                    !sending &&
                    cancellationQuoteCanConfirm(currentQuote) &&
                    isCurrent(scope)
                if (canConfirm) {
                    // Read before launch, so a reason changed after the tap does not change what
                    // is sent.
                    val localReasonCode = reasonCode
                    // Set at once, before the coroutine starts. This disables the pill and blocks
                    // refresh, dismiss, start-new and a second confirm until releaseSending runs.
                    sending = true
                    quoteUnavailable = false
                    coroutineScope.launch {
                        submitCancellation(
                            scope = scope,
                            quote = currentQuote,
                            model = model,
                            job = job,
                            quoteWasUpdated = { quote = it },
                            quoteFailed = { quoteUnavailable = it },
                            selectedReasonCode = localReasonCode,
                            markCancelled = { cancelled = true },
                            releaseSending = { sending = false }
                        )
                    }
                }
            },
            onDismiss = {
                if (!sending) {
                    // Reached only when not sending, so the sheet cannot close while a
                    // cancellation is in flight.
                    shown = false
                    model.clearConfirmedJobCancellation(currentCancellationScope)
                }
            },
            onRefresh = { refreshQuote() },
            cancelled = cancelled,
            onStartNew = {
                if (!sending) {
                    // Clears the confirmed cancellation before handing control to the caller's
                    // new-job flow.
                    model.clearConfirmedJobCancellation(currentCancellationScope)
                    shown = false
                    onStartNew()
                }
            }
        )
    }
}

/**
 * Runs [request] pinned to the scope's auth generation and request context.
 */
private suspend fun <T> scopedCancellationRequest(
    backend: TikramBackend,
    scope: JobCancellationScope,
    request: suspend () -> T
): T = backend.ask.withAuthGeneration(scope.authGeneration) {
    // The context key is applied inside the auth-generation wrapper, so the request sees both.
    backend.ask.withRequestContext(scope.contextKey) {
        request()
    }
}
