/*
 * Draws the booked-visit screen for the job held by FlowModel. The job's id and status key the
 * timeline load, while the active list scope and the model's reload tick key the household load.
 * RemoteContent passes the job to a body that builds BookedUiState and connects the back, concern
 * and cancellation actions to home and go.
 */
package om.tikram.app.flow

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import om.tikram.app.R
import om.tikram.app.design.TimelineItem
import om.tikram.app.design.TimelineState
import om.tikram.app.feature.job.BookedScreen
import om.tikram.app.feature.job.BookedUiState

// Booked-visit route: loads the job, its timeline and its household, then draws the booked screen.
@Composable
fun BookedRoute(
    model: FlowModel,
    home: () -> Unit,
    follow: (String) -> Unit,
    go: (String) -> Unit = {},
) {
    val remote = rememberJob(model)
    FollowJob(model, remote, "jb-booked", follow)
    val status = remote.valueOrNull?.status
    val reqId = model.jobId
    // The loader is kept for as long as model stays the same, and it reads model.jobId each time
    // it runs rather than capturing the id once.
    val loader = remember(model) {
        // With no job id it returns an empty list without calling the backend.
        suspend { model.jobId?.let { model.backend.jobs.timeline(it) } ?: emptyList() }
    }
    val timeline by rememberLoad(reqId, status, load = loader)
    val session by model.backend.session.state.collectAsStateWithLifecycle()
    val contexts by model.backend.contexts.active.collectAsStateWithLifecycle()
    val activeScope = activeListScope(session, contexts)
    val householdLoader = remember(model) { suspend { model.backend.home.household() } }
    val household by rememberScopedLoad(
        activeScope,
        model.reloadTick,
        load = householdLoader,
    )
    // Remembered so the retry lambda stays the same object across recompositions.
    val retry = remember(model) { { model.retry() } }
    RemoteContent(remote, retry, home) { job ->
        val window = windowLabel(job.window)
        // Every loaded entry becomes a Done step and one Now arrival step is added last. Two
        // entries give three steps, and an unloaded timeline gives only the arrival step.
        val steps = (timeline.valueOrNull.orEmpty()).map {
            TimelineItem(it.title.orEmpty(), it.sub ?: muscatTime(it.at), TimelineState.Done)
        } + TimelineItem(stringResource(R.string.flow_trk_arrives, window), stringResource(R.string.flow_trk_code), TimelineState.Now)
        BookedScreen(
            BookedUiState(techOf(job), window, job.code.orEmpty(), steps, false, false, bookedHome(job, household), job.jobRef, directPayOf(model, job)),
            onBack = home,
            onReportTech = home,
            onConcern = remember(model, job, go) { { openJobConcern(model, job, go) } },
            contactBlocked = jobContactBlocked(model, job),
            customerNotes = customerNotes(model, job, techOf(job).firstName),
            cancellation = {
                JobCancellationControl(job, model, onStartNew = remember(model, go, job) {
                    {
                        // A new request keeps the technician and this job's category.
                        model.openAsk(
                            onDone = go,
                            withTech = true,
                            category = job.category,
                        )
                    }
                })
            },
        )
    }
}
