/*
 * Shows the technician's current job card from the view model's job state, switching between a
 * loading view, an error view with retry, and the job screen. A loaded card is copied into local
 * state and drawn from there, so the job screen appears only once that copy is set. Advancing the
 * job first checks location permission: with fine or coarse access it advances at once, otherwise
 * a pre-prompt appears, and every way out of it still advances. Coming back from the tech's own
 * map app also triggers an advance.
 */
package om.tikram.app.flow

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.lifecycle.viewmodel.compose.viewModel
import om.tikram.app.R
import om.tikram.app.data.model.JobCard
import om.tikram.app.data.repo.Remote

/** The active job card, fresh from the backend. */
@Composable
fun TechJobRoute(model: FlowModel, onBack: () -> Unit, vm: TechViewModel = viewModel()) {
    val remote by vm.job.collectAsState()
    var wasBusy by remember { mutableStateOf(false) }
    // Keeps the last loaded card. The effect below sets it after composition, so the first frame
    // of a Loaded state finds it null and draws nothing.
    var shown by remember { mutableStateOf<JobCard?>(null) }
    val card = (remote as? Remote.Loaded)?.value
    LaunchedEffect(card) { if (card != null) shown = card }

    when (val today = remote) {
        is Remote.Loading, Remote.Idle -> Screen(R.string.title_job) {
            VdLoading(
                messageRes = R.string.job_loading,
                modifier = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // The state description is set only on API 23 and up; older versions get a
                    // plain Modifier.
                    Modifier.semantics { stateDescription = today.tkDescribe(wasBusy) }
                } else {
                    Modifier
                },
            )
        }
        is Remote.Error -> Screen(R.string.title_job) {
            ErrorState(
                message = today.message,
                onRetry = vm::load,
                retryLabel = stringResource(R.string.retry_label),
                modifier = Modifier.fillMaxHeightIf(),
            )
        }
        is Remote.Loaded -> shown?.let { card ->
            val context = LocalContext.current
            var askLocation by remember { mutableStateOf(false) }
            val currentCard by rememberUpdatedState(card)
            // The result callback ignores which permissions were granted and advances anyway. It
            // reads currentCard so the kept callback always uses the latest card.
            val locationAsk = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { techAdvance(model, currentCard) }
            // Set once the tech opens their own map app instead of the in-app one.
            var ownMap by remember(card.jobId) { mutableStateOf(false) }

            // Either permission is enough, as locationPermitted shows. With neither, the
            // pre-prompt is shown instead of advancing.
            val onAdvance = {
                if (locationPermitted(context)) {
                    techAdvance(model, card)
                } else {
                    askLocation = true
                }
                Unit
            }

            TechJobScreen(job = card, onOpenMaps = { openMaps(context, card, model) { ownMap = true } }, onAdvance = onAdvance, onCallHomeowner = { model.events.track(AnalyticsEvent.CallTapped(card.jobId, card.status)) }, onBack = onBack)

            // Back from the tech's own map app: advance the job on the first return to this screen.
            if (ownMap) {
                // Clearing the flag first takes this block out of composition, so a later resume
                // does not advance a second time.
                LifecycleResumeOpt { ownMap = false; onAdvance() }
            }

            if (askLocation) {
                // Allow records the ask for this job before launching the system dialog. Dismiss
                // skips the dialog and advances directly.
                PreLocation(onAllow = {
                    model.distanceSharing.markAsked(card.jobId)
                    askLocation = false
                    try {
                        // If no activity can handle the permission request, the job advances
                        // without asking.
                        locationAsk.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
                    } catch (e: ActivityNotFoundException) {
                        techAdvance(model, card)
                    }
                }, onDismiss = { askLocation = false; techAdvance(model, card) })
            }
        }
    }
    // This runs after composition, so wasBusy tells the next Loading frame whether the state
    // before it was already Loading.
    LaunchedEffect(remote) { wasBusy = remote is Remote.Loading }
}

/**
 * Returns true if either fine or coarse location is granted, so coarse access alone counts.
 */
private fun locationPermitted(context: Context): Boolean =
    context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
        context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
