/*
 * Composables that watch backend data and drive navigation. JobFollower loads a job and, whenever
 * its id, status, verification or model.resuming changes, hands it to model.followJob.
 * ReleaseWatcher clears awaitingRelease and opens "jb-released" once the payment intent's status
 * is "released". HomePinPicker shows the map picker only while picking is not Closed; choosing a
 * pin reports it and then closes the dialog.
 */
package om.tikram.app.flow

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.res.stringResource
import om.tikram.app.R
import om.tikram.app.data.repo.Remote
import om.tikram.app.feature.places.MapPickerDialog
import om.tikram.app.feature.places.MapPin

fun <T> Remote<T>.orNull(): T? = valueOrNull

@Composable
fun JobFollower(model: FlowModel, current: String, jobId: String, open: (String) -> Unit) {
    val remote by rememberRemote(jobId) { model.backend.jobs.job(jobId) }
    // While the job is not yet available, nothing is composed and the effect below is never
    // launched.
    val job = remote.valueOrNull ?: return
    val status = job.status
    val verified = model.isVerified(job)
    /* Re-runs the follow logic whenever the job, its status, its verification or the resume
       state changes. */
    LaunchedEffect(job.id, status, verified, model.resuming) { model.followJob(job, current, open) }
}

/** Watches the payment intent and opens the released screen once its status is "released". */
@Composable
fun ReleaseWatcher(model: FlowModel, intentId: String, open: (String) -> Unit) {
    val remote by rememberRemote(intentId) { model.backend.jobs.paymentIntent(intentId) }
    val status = remote.valueOrNull?.status
    // Keyed on status alone, so the check re-runs only when the loaded status value changes.
    LaunchedEffect(status) {
        if (status == "released") {
            model.awaitingRelease = false
            open("jb-released")
        }
    }
}

@Composable
fun HomePinPicker(model: FlowModel, picking: MapPick, close: () -> Unit, onPicked: (MapPin) -> Unit) {
    if (picking == MapPick.Closed) return
    MapPickerDialog(
        model.homePin,
        picking == MapPick.Locate,
        { pin -> onPicked(pin); close() },
        close,
        stringResource(R.string.ob10_title)
    )
}
