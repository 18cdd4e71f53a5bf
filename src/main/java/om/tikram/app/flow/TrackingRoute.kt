/*
 * Builds the live tracking screen for the flow model's job. The job comes from rememberJob and is
 * followed under the "jb-tracking" tag, while tracking data is fetched separately by job id. Once
 * the job loads, the tracking value, which may still be absent, supplies the ETA and distance; the
 * distance is measured against an estimate of the server's current time. Job and tracking results
 * are combined into one TrackingUiState, and the cancellation control fills the screen's trailing
 * content slot.
 */
package om.tikram.app.flow

import android.os.SystemClock
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.flow.flowOf
import om.tikram.app.R
import om.tikram.app.data.repo.Remote
import om.tikram.app.design.AppLanguage
import om.tikram.app.design.TimelineItem
import om.tikram.app.design.TimelineState
import om.tikram.app.feature.job.TrackingDistanceLine
import om.tikram.app.feature.job.TrackingScreen
import om.tikram.app.feature.job.TrackingUiState

@Composable
fun TrackingRoute(
    model: FlowModel,
    up: () -> Unit,
    follow: (String) -> Unit,
    go: (String) -> Unit = {},
) {
    val remote = rememberJob(model)
    FollowJob(model, remote, "jb-tracking", follow)
    val jobId = model.jobId
    // Remembering the lambda keeps the fetch stable across recompositions; with a null jobId the
    // stream only ever emits Remote.Loading.
    val trackingFetch = remember(jobId, model) {
        { jobId?.let { model.backend.jobs.tracking(it) } ?: flowOf(Remote.Loading) }
    }
    val tracking by rememberRemote(jobId, fetch = trackingFetch)
    RemoteContent(
        remote = remote,
        retry = remember(model) { { model.retry() } },
        onBack = up,
    ) { job ->
        val server = tracking.valueOrNull
        val sampledAt = server?.distance?.at
        val serverEpoch = server?.serverDateEpochMs
        val receivedAt = server?.serverDateReceivedElapsedRealtimeMs
        // Long.MIN_VALUE marks an unknown server clock.
        val distanceNow = remember(sampledAt, serverEpoch, receivedAt) {
            // A new holder is created whenever the sample time or either clock anchor changes, so
            // the value restarts from a fresh server-time estimate.
            mutableLongStateOf(
                trackingServerNowEpochMs(
                    serverEpoch,
                    receivedAt,
                    SystemClock.elapsedRealtime(),
                ) ?: Long.MIN_VALUE,
            )
        }
        val distanceLifecycle = LocalLifecycleOwner.current.lifecycle
        // Restarts whenever the sample, the clock anchors or the lifecycle object change.
        LaunchedEffect(sampledAt, serverEpoch, receivedAt, distanceLifecycle) {
            trackingRouteSampled(sampledAt, distanceLifecycle, serverEpoch, receivedAt, distanceNow)
        }
        val enRoute = job.status == "en_route"
        val arrival = windowLabel(job.window)
        val tech = techOf(job)
        // If the server sends no ETA, or muscatTime gives a blank string, the arrival window label
        // is used instead.
        val eta = server?.eta?.let { muscatTime(it.startAt) }?.takeIf { it.isNotBlank() } ?: arrival
        // Distance is shown only while the status is "en_route" and the server clock is known;
        // otherwise it is Unknown.
        val distance = if (enRoute && distanceNow.longValue != Long.MIN_VALUE) {
            trackingDistanceLine(
                server?.distance,
                distanceNow.longValue,
                AppLanguage.displayLocale(model.language),
            )
        } else {
            TrackingDistanceLine.Unknown
        }
        // The first step is Now while en route and Done otherwise; the arrival step is always
        // Pending.
        val timeline = listOf(
            TimelineItem(stringResource(R.string.flow_trk_on_way), null, if (enRoute) TimelineState.Now else TimelineState.Done),
            TimelineItem(stringResource(R.string.flow_trk_arrives, arrival), stringResource(R.string.flow_trk_code), TimelineState.Pending),
        )
        TrackingScreen(
            state = TrackingUiState(
                tech = tech,
                eta = eta,
                distance = distance,
                timeline = timeline,
                jobRef = job.jobRef,
                directPay = directPayOf(model, job),
            ),
            onBack = up,
            onOpenComposer = remember(model) { { model.ensureThread(); model.openComposer() } },
            onConcern = remember(model, job, go) { { openJobConcern(model, job, go) } },
            contactBlocked = jobContactBlocked(model, job),
            notes = customerNotes(model, job, techOf(job).firstName),
        ) {
            // Opens the ask flow in cancel mode, using the job's category.
            val cancel = remember(model, go, job) {
                { model.openAsk(go, cancel = true, category = job.category) }
            }
            JobCancellationControl(job = job, model = model, onStartNew = cancel)
        }
    }
}
