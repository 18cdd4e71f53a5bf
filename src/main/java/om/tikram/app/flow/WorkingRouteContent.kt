/*
 * Builds the working-stage screen for a job. It reads the job, its timeline and its change orders,
 * turns them into lifecycle steps and an optional pending change-order card, and passes these with
 * callbacks to WorkingScreen. The notes panel comes from customerNotes, which gives no panel when
 * contact on the job is blocked; the same check also sets contactBlocked.
 */
package om.tikram.app.flow

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import om.tikram.app.R
import om.tikram.app.data.model.ChangeOrder
import om.tikram.app.data.model.Job
import om.tikram.app.data.model.TimelineEntry
import om.tikram.app.data.repo.Remote
import om.tikram.app.design.TimelineItem
import om.tikram.app.design.TimelineState
import om.tikram.app.design.formatOmr
import om.tikram.app.feature.job.JobNotesPanel
import om.tikram.app.feature.job.PendingChangeOrderUi
import om.tikram.app.feature.job.WorkingScreen
import om.tikram.app.feature.job.WorkingUiState

/**
 * Reading State.value inside a composable makes the caller recompose when the orders change; the
 * timeline helper below works the same way.
 */
private fun ordersRemote(orders: State<Remote<List<ChangeOrder>>>) = orders.value

private fun timelineRemote(timeline: State<Remote<List<TimelineEntry>>>) = timeline.value

/** Working (جارٍ التنفيذ). Lifecycle steps come from the job status and its
 *  timeline. A ChangeOrder awaiting the customer adds a step and shows its
 *  pending card; the amount is only shown to members who can approve. */
@Composable
internal fun workingRouteContent(
    model: FlowModel,
    up: () -> Unit,
    go: (String) -> Unit,
    timeline: State<Remote<List<TimelineEntry>>>,
    orders: State<Remote<List<ChangeOrder>>>,
    job: Job,
) {
    val tech = techOf(job)
    // When valueOrNull gives null, orEmpty turns it into an empty list, so the time lookups below
    // still run, just over no entries.
    val tl = timelineRemote(timeline).valueOrNull.orEmpty()
    val arrived = timeOf(tl, "arrived", "checked_in")
    val workStarted = JobStates.workHasStarted(job.status)
    val started = JobStates.workStartedAt(job.status, timeOf(tl, "started", "in_progress", "diagnosing"))
    // A change order counts only while the job status is change_order_pending, and the first one
    // awaiting the customer wins; when orders have no value, this is null.
    val pendingCo = ordersRemote(orders).valueOrNull
        ?.firstOrNull { it.awaitingCustomer && job.status == "change_order_pending" }
    // These three statuses all mark the work as finished, for both the work step and the final
    // step.
    val done = job.status == "work_done" || job.status == "completed" || job.status == "closed"
    val steps = buildList {
        add(TimelineItem(stringResource(R.string.flow_trk_on_way), null, TimelineState.Done))
        add(TimelineItem(stringResource(R.string.jbw_door), arrived, TimelineState.Done))
        // The work step is Done once a change order is pending or the job is done, Now once work
        // has started, and Pending otherwise; for example, status work_done gives Done.
        add(
            TimelineItem(
                stringResource(R.string.jbw_work), started,
                if (pendingCo != null || done) TimelineState.Done else if (workStarted) TimelineState.Now else TimelineState.Pending,
            ),
        )
        // The extra step sits between work and done and is labelled by the change order's first
        // line, or has no label when there are no lines.
        if (pendingCo != null) add(TimelineItem(stringResource(R.string.jbw_co_step), pendingCo.lines.firstOrNull()?.label, TimelineState.Now))
        add(TimelineItem(stringResource(R.string.jbw_done_step), null, if (done) TimelineState.Done else TimelineState.Pending))
    }
    // approveLabel stays null when the household lacks approval access or amountBaisa is null, so
    // the amount is then not shown.
    val co = pendingCo?.let { c ->
        PendingChangeOrderUi(
            title = stringResource(R.string.jbw_co_title, tech.firstName),
            line = listOfNotNull(c.findingTitle, c.lines.firstOrNull()?.label).joinToString(" · "),
            approveLabel = if (model.currentHouseholdAccess().canApprove) c.amountBaisa?.let { stringResource(R.string.jbc_ok, formatOmr(it)) } else null,
        )
    }
    // Each callback is wrapped in remember, keyed on what it captures, so a new lambda is made
    // only when those inputs change.
    WorkingScreen(
        state = WorkingUiState(
            tech = tech,
            since = started,
            timeline = steps,
            changeOrder = co,
            jobRef = job.jobRef,
            workStarted = workStarted,
            directPay = directPayOf(model, job),
        ),
        onBack = up,
        onPendingChangeOrder = remember(go) { { go("jb-change-order") } },
        onContactTech = remember(model) {
            {
                model.ensureThread()
                model.openComposer()
            }
        },
        onOpenHelp = remember(model, job, go) { { openJobConcern(model, job, go) } },
        contactBlocked = jobContactBlocked(model, job),
        onOpenNotes = customerNotes(model, job, tech.firstName),
    )
}

/** Customer notes panel ([JobNotesPanel]) for the job, or `null` while contact
 *  on the job is blocked. */
@Composable
internal fun customerNotes(
    model: FlowModel,
    job: Job,
    peer: String,
): (@Composable () -> Unit)? {
    if (jobContactBlocked(model, job)) return null
    // The id is read once, so every callback in the panel captures the same value.
    val jobId = job.id
    return {
        JobNotesPanel(
            jobKey = jobId,
            peerFirstName = peer,
            load = { customerNotesLoad(model, jobId) },
            sendText = { text -> customerNotesPostText(model, jobId, text) },
            sendVoice = { file, words -> customerNotesUploadVoice(model, jobId, file, words) },
            audioOf = { note -> customerNotesAudio(model, jobId, note) },
        )
    }
}
