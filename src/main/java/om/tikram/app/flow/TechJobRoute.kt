package om.tikram.app.flow

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import om.tikram.app.R
import om.tikram.app.data.model.JobCard
import om.tikram.app.data.repo.Remote
import om.tikram.app.feature.places.PlaceMapDialog
import om.tikram.app.feature.roles.LocationShareDialog
import om.tikram.app.feature.roles.TechDistanceShare
import om.tikram.app.feature.roles.TechJobUiState
import om.tikram.app.navigation.RoleNav

@Composable
fun TechJobRoute(model: FlowModel, nav: RoleNav) {
    val context = LocalContext.current
    val switchRole = { model.switcherOpen = true }
    val jobId = model.roles.techJobId
    if (jobId == null) {
        NoJobScreen({ nav.root("rn-tech-today") }, switchRole)
        return
    }
    val remote by rememberRemote(jobId, model.reloadTick) { model.backend.pro.techJob(jobId) }
    // Mid-step re-pull: when a write settles its pending state, the job
    // is fetched again so the advanced status lands without a manual
    // pull-to-refresh.
    val busy = model.roles.techBusy
    // Holds the previous busy value so the re-pull fires only on a true-to-false edge. A first
    // composition with busy already false never retries.
    var wasBusy by remember { mutableStateOf(false) }
    LaunchedEffect(busy) {
        if (wasBusy && !busy) {
            model.retry()
        }
        wasBusy = busy
    }
    // `card` follows the latest known job — the live load if it
    // succeeded, else the last-good card we kept — so a load that
    // fails after a write doesn't bounce the tech to RoleStatus.
    val fresh = remote.valueOrNull
    // Keyed by jobId so a last-good card never carries over to a different job.
    var shown by remember(jobId) { mutableStateOf<JobCard?>(null) }
    LaunchedEffect(fresh) {
        if (fresh != null) shown = fresh
    }
    val card = fresh ?: shown
    if (card == null) {
        RoleStatus(model, remote, { nav.back() }, { nav.go("rn-me") })
        return
    }
    val step = model.stepFor(card)
    // A blank first name counts as absent, so it is dropped from the meta line and from uiState.
    val opener = card.doorOpenerFirstName?.takeIf { it.isNotBlank() }
    val window = windowText(card.window)
    val hold = if (jobOnHold(card.frozenReason)) stringResource(R.string.job_on_hold) else ""
    // Meta line: a "held" pill rides first when the job can't
    // progress, then window · opener · short address.
    val sub = listOf(hold, window, opener.orEmpty(), addressLineOf(card)).filter { it.isNotBlank() }.joinToString(" · ")
    val waiting = techWaitingOnChangeOrder(card.status)
    // A diagnosis job raises a change-order only once the diagnosis
    // names a repair.
    val canRaise = techCanRaiseChangeOrder(card.status) && (card.diagnosisRule == null || card.diagnosisOutcome == "repair_needed")
    val showPhotos = step == TechStep.Work || step == TechStep.Done
    LaunchedEffect(card.jobId, card.jobRef) {
        // The ref is noted only when this card is the model's current job, so a stale card can't
        // overwrite it.
        if (card.jobId == model.jobId) model.noteJobRef(card.jobRef)
    }
    LaunchedEffect(card.jobId, card.status) {
        // Sharing runs only while en_route. Any other status for this job stops it, and the effect
        // re-runs whenever jobId or status changes.
        if (card.status == "en_route") model.distanceSharing.ensure(card.jobId, model.backend.contexts.active.value?.key)
        else model.distanceSharing.stop(card.jobId)
    }
    val sharing = model.distanceSharing.jobId == card.jobId
    // Null unless the job is en_route and sharing is attached to this job. LocationOff means
    // sharing is on but location permission is not granted.
    val distanceShare = when {
        card.status != "en_route" || !sharing -> null
        locationPermitted(context) -> TechDistanceShare.Sharing
        else -> TechDistanceShare.LocationOff
    }
    var askLocation by remember(card.jobId) { mutableStateOf(false) }
    // The launcher callback is registered once. Reading through this state lets it advance with
    // the newest card rather than the one captured at registration.
    val currentCard by rememberUpdatedState(card)
    // Whatever the permission answer, the step advances with the latest card.
    val locationLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { _ ->
        model.techAdvance(currentCard)
    }
    // Saveable so an open map survives recreation. It is keyed per job so it starts closed on a
    // new job.
    var ownMap by rememberSaveable(card.jobId) { mutableStateOf(false) }

    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        TechJobWork(
            model = model,
            card = card,
            state =
                TechJobUiState(
                    jobRef = proJobNumber(card),
                    sub = sub,
                    step = stepOf(step),
                    doorOpener = opener,
                    addressLine = placeLineOf(card),
                    landmark = card.address?.landmark?.takeIf { it.isNotBlank() },
                    window = window.takeIf { it.isNotBlank() },
                    eta = null,
                    busy = busy,
                    // The contact is offered only at the start step.
                    startWork = step == TechStep.Start,
                    waitingOnChangeOrder = waiting,
                    distanceShare = distanceShare,
                ),
            canRaise = canRaise,
            showPhotos = showPhotos,
            onBack = { nav.back() },
            onMaps = { ownMap = true },
            onAction = {
                // The first advance off "on my way" asks about
                // location once per job; skipping still advances.
                if (step == TechStep.OnMyWay && !model.roles.techBusy && !locationPermitted(context) && !model.distanceSharing.wasAsked(card.jobId)) {
                    askLocation = true
                } else {
                    model.techAdvance(card)
                }
            },
            // Surfaces a failed load so the tech knows the step may
            // not have saved.
            offline = remote is Remote.Failed,
        )
        if (askLocation) {
            LocationShareDialog(
                onAllow = {
                    model.distanceSharing.markAsked(card.jobId)
                    askLocation = false
                    locationLauncher.launch(
                        arrayOf(
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION,
                        ),
                    )
                },
                onSkip = {
                    model.distanceSharing.markAsked(card.jobId)
                    askLocation = false
                    model.techAdvance(card)
                },
            )
        }
        val lat = card.address?.lat
        val lng = card.address?.lng
        // The map opens only when both coordinates are present.
        if (ownMap && lat != null && lng != null) {
            PlaceMapDialog(lat = lat, lng = lng, onClose = { ownMap = false })
        }
    }
}
