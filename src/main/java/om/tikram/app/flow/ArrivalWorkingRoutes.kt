package om.tikram.app.flow

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.flow.flowOf
import om.tikram.app.data.model.Job
import om.tikram.app.data.repo.Remote
import om.tikram.app.feature.job.ArrivalScreen
import om.tikram.app.feature.job.ArrivalUiState

/**
 * `go` defaults to a no-op, so "another pro" and "not paying" navigate nowhere unless a caller
 * supplies it.
 */
@Composable
fun ArrivalRoute(
    model: FlowModel,
    up: () -> Unit,
    follow: (String) -> Unit,
    go: (String) -> Unit = {},
) {
    val remote = rememberJob(model)
    FollowJob(model, remote, "jb-arrival", follow)
    // Status is a load key, so the timeline reloads whenever the job's status changes.
    val status = remote.valueOrNull?.status
    // The job's timeline backs the arrival time.
    val timeline by rememberLoad(model.jobId, status) {
        // With no job id the timeline resolves to an empty list, unlike the change orders below,
        // which stay loading.
        model.jobId?.let { model.backend.jobs.timeline(it) } ?: emptyList()
    }
    val ctx = LocalContext.current
    // While the timeline is loading or failed it counts as empty, so the arrival time shows as an
    // empty string.
    RemoteContent(remote, onRetry = model::retry, onUp = up) { job ->
        val arrivedAt = timeOf(timeline.valueOrNull ?: emptyList(), "arrived", "checked_in").orEmpty()
        val s = ArrivalUiState(
            tech = techOf(job),
            checkedInAt = arrivedAt,
            doorCode = job.code.orEmpty(),
            notHim = model.notHimJobId == job.id,
            jobRef = job.jobRef,
            directPay = directPayOf(model, job),
        )
        val paymentBlocked = jobContactBlocked(model, job)
        ArrivalScreen(
            s = s,
            onUp = up,
            onVerify = { model.verifyArrival(true) {} },
            onReject = { model.verifyArrival(false) {} },
            // Contacting the technician opens the support thread's composer.
            onContactTech = {
                model.ensureThread()
                model.setComposerOpen(true)
            },
            onEmergency = { ExternalLaunch.start(ctx, ExternalLaunch.emergencyDialIntent(ctx)) },
            onAnotherPro = { model.getAnotherPro { go("mt-invite") } },
            onNotPaying = { openJobConcern(model, job, go) },
            paymentBlocked = paymentBlocked,
        )
    }
}

/**
 * The WORKING screen (`jb-tracking-working`). Same shape as [ArrivalRoute]: the same
 * FollowJob / rememberJob / rememberLoad / RemoteContent machinery, plus the job's
 * change orders.
 */
@Composable
fun WorkingRoute(
    model: FlowModel,
    up: () -> Unit,
    go: (String) -> Unit,
    follow: (String) -> Unit,
) {
    val remote = rememberJob(model)
    FollowJob(model, remote, "jb-tracking-working", follow)
    // Read once so both loaders and their keys use the same job id.
    val jobId = model.jobId
    // The job's timeline and change orders feed the working content.
    val status = remote.valueOrNull?.status
    // Keyed on status as well, so the timeline refreshes as the job advances.
    val timeline = rememberLoad(jobId, status) {
        jobId?.let { model.backend.jobs.timeline(it) } ?: emptyList()
    }
    // Without a job id the orders stay loading rather than an empty list.
    val orders = rememberRemote(jobId, "working") {
        jobId?.let { model.backend.jobs.changeOrders(it) } ?: flowOf(Remote.Loading)
    }
    RemoteContent(remote, onRetry = model::retry, onUp = up) { job ->
        workingRouteContent(model, up, go, timeline, orders, job)
    }
}
