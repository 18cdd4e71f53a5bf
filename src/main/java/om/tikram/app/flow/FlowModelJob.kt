package om.tikram.app.flow

import androidx.compose.runtime.mutableStateOf
import om.tikram.app.data.model.CancellationQuote
import om.tikram.app.data.model.Job
import om.tikram.app.data.repo.TikramBackend

/**
 * Moves the flow to the screen [job]'s status routes to ([JobStates.follow]), from the screen
 * [current], and remembers the state it followed. Resume decides the route while it runs.
 */
fun FlowModel.followJob(job: Job, current: String, open: (String) -> Unit) {
    if (resuming || job.id != jobId) return
    val verified = isVerified(job)
    val target = JobStates.follow(current, followed, job.status, verified)
    followed = JobStates.stateKey(job.status, verified)
    noteJobRef(job.jobRef)
    if (target != null) open(target)
}

/** Holds the cancellation the server confirmed for [scope]. */
fun FlowModel.confirmJobCancellation(scope: JobCancellationScope) {
    confirmedJobCancellationScope = scope
}

/** Drops the confirmed cancellation when it is [scope]'s; another scope's stays. */
fun FlowModel.clearConfirmedJobCancellation(scope: JobCancellationScope?) {
    if (scope != null && confirmedJobCancellationScope == scope) confirmedJobCancellationScope = null
}

/** Whether the live session and context still match [scope] for [job]. */
internal fun FlowModel.isCurrent(job: Job, scope: JobCancellationScope): Boolean {
    val session = backend.session.state.value
    return jobCancellationScopeMatches(
        scope,
        session.signedIn,
        session.verifiedUserId,
        session.authGeneration,
        backend.contexts.active.value?.key,
        backend.contexts.selectionVersion,
        job,
    )
}

/** Runs [request] pinned to the scope's auth generation and request context. */
internal suspend fun <T> TikramBackend.scopedCancellationRequest(
    scope: JobCancellationScope,
    request: suspend () -> T,
): T = ask.withAuthGeneration(scope.authGeneration) { ask.withRequestContext(scope.contextKey) { request() } }

/**
 * A fresh quote for [scope]: null when the scope went stale, or the job left the scoped home or no
 * longer offers "cancel".
 */
internal suspend fun requestFreshQuote(model: FlowModel, job: Job, scope: JobCancellationScope): CancellationQuote? {
    if (!model.isCurrent(job, scope)) return null
    val freshJob = model.backend.scopedCancellationRequest(scope) { model.backend.jobs.jobNow(scope.jobId) } ?: return null
    if (!model.isCurrent(job, scope) || freshJob.id != scope.jobId || freshJob.homeId != scope.storedHomeId ||
        "cancel" !in freshJob.actions
    ) return null
    val freshQuote = model.backend.scopedCancellationRequest(scope) { model.backend.jobs.cancellationQuote(scope.jobId) }
    return if (model.isCurrent(job, scope)) freshQuote else null
}

/**
 * Sends the confirmed cancellation through [runJobCancellation] and hands what it settled back to
 * the sheet: a changed quote, a failure, the cancellation, the end of sending.
 */
internal suspend fun submitCancellation(
    scope: JobCancellationScope,
    quote: CancellationQuote,
    model: FlowModel,
    job: Job,
    quoteWasUpdated: (CancellationQuote?) -> Unit,
    quoteFailed: (Boolean) -> Unit,
    selectedReasonCode: String?,
    markCancelled: () -> Unit,
    releaseSending: () -> Unit,
) {
    val shown = mutableStateOf<CancellationQuote?>(quote)
    val failed = mutableStateOf(false)
    val cancelled = mutableStateOf(false)
    val sending = mutableStateOf(true)
    try {
        runJobCancellation(scope, quote, model, job, shown, failed, selectedReasonCode, cancelled, sending)
    } finally {
        if (shown.value != quote) quoteWasUpdated(shown.value)
        if (failed.value) quoteFailed(true)
        if (cancelled.value) markCancelled()
        if (!sending.value) releaseSending()
    }
}

/**
 * Answers the arrival check for the followed job: the pro at the door is the booked one, or not.
 * The answer is kept for the job (verified, or "not him"), then [then] runs.
 */
fun FlowModel.verifyArrival(itsHim: Boolean, then: () -> Unit) {
    val id = jobId ?: return
    launchAction {
        backend.jobs.verifyArrival(id, itsHim)
        if (jobId != id) return@launchAction
        if (itsHim) {
            verifiedJobId = id; notHimJobId = null
        } else {
            notHimJobId = id
        }
        persist()
        then()
    }
}

/** Asks for another pro after a wrong arrival: the new invite round becomes the followed one. */
fun FlowModel.getAnotherPro(then: () -> Unit) {
    val id = jobId ?: return
    launchAction {
        val round = backend.jobs.anotherPro(id)
        if (jobId != id) return@launchAction
        forgetJob()
        jobId = round.jobId
        roundId = round.id
        roundStartedAt = android.os.SystemClock.elapsedRealtime()
        persist()
        then()
    }
}

/**
 * Follows [job] from a list: its ids become the flow's, and the screen its status routes to opens
 * ([track] opens the tracking screen of a pro on the way). A status with no job screen opens none.
 */
fun FlowModel.openJob(job: Job, go: (String) -> Unit, track: Boolean = false) {
    if (job.id != jobId) forgetJob()
    jobId = job.id
    intentId = job.paymentIntentId ?: intentId
    roundId = job.inviteRoundId ?: roundId
    noteJobRef(job.jobRef)
    val target = if (track) "jb-tracking" else JobStates.route(job.status, isVerified(job))
    followed = JobStates.stateKey(job.status, isVerified(job))
    persist()
    if (target != "rn-jobs") go(target)
}

/** Opens the offers of [job]'s invite round. */
fun FlowModel.openOffers(job: Job, go: (String) -> Unit) {
    if (job.id != jobId) forgetJob()
    jobId = job.id
    roundId = job.inviteRoundId
    persist()
    go("mt-offers")
}

/**
 * Sends the rating of the followed job, then the tip chosen among [tips] (none when no tip is
 * chosen), and runs [then]. One send at a time; a failure keeps the draft for another try.
 */
fun FlowModel.rate(tips: List<Long>, then: () -> Unit) {
    val id = jobId ?: return
    if (rateSending) return
    rateSending = true
    val tip = tipIndex?.let(tips::getOrNull)
    launchAction(onFail = { rateSending = false }) {
        backend.jobs.rate(
            id, techStars, resultWorks,
            privateNote = comment.trim().ifBlank { null },
            publicReview = publicReview.trim().ifBlank { null },
        )
        if (tip != null) backend.jobs.tip(id, tip)
        rateSending = false
        resetRateDraft()
        then()
    }
}
