/*
 * Drives the invite screen for the flow model's current request by watching both the requested job
 * and its round. When inviteJobCancelled reports the job cancelled, a fixed request-status state
 * is shown and nothing else is set up. With no round id yet, an awaiting state with map dots is
 * shown. Otherwise the loaded round goes through railInviteState inside a GlassScaffold, and any
 * live offer replaces the route with "mt-offers".
 */
package om.tikram.app.flow

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.flow.flowOf
import om.tikram.app.R
import om.tikram.app.data.repo.Remote
import om.tikram.app.design.MapDot
import om.tikram.app.feature.match.AddDetailSheet
import om.tikram.app.feature.match.InviteDisplayPhase
import om.tikram.app.feature.match.InviteScreen
import om.tikram.app.feature.match.InviteUiState

/** Map dot positions shown while a request waits for its round. */
private val DOTS = emptyList<Pair<Float, Float>>()

@Composable
fun InviteRoute(model: FlowModel, back: () -> Unit, replace: (String) -> Unit) {
    val remote = rememberRound(model)
    // The requested job is watched so that a cancelled request shows its
    // status instead of a round.
    val jobId = model.jobId
    // Keyed on jobId; a null id yields a single Loading emission, so requestedJob stays null.
    val jobRemote by rememberRemote(jobId) {
        if (jobId == null) flowOf(Remote.Loading) else model.backend.jobs.job(jobId)
    }
    // Drops a value still held from an earlier jobId whose id no longer matches.
    val requestedJob = jobRemote.valueOrNull?.takeIf { it.id == jobId }
    val terminalCancellation = inviteJobCancelled(jobId, requestedJob)
    if (terminalCancellation) {
        val state = InviteUiState(
            null,
            headline = null,
            detail = emptyList(),
            mode = stringResource(R.string.mti_priv),
            offers = emptyList(),
            displayPhase = InviteDisplayPhase.RequestStatus,
            revealed = true,
            requestCancelled = true,
        )
        // Remembered per replace so the same lambda survives recomposition; it replaces the route
        // with "ak-describe".
        val noop = remember(replace) { { replace("ak-describe") } }
        InviteScreen(state, back, onChat = noop)
        // Returning here keeps the round, timer and navigation effect below from starting for a
        // cancelled request.
        return
    }
    // Ignores any round value while the model has no round id.
    val round = if (model.roundId == null) null else remote.valueOrNull
    // Ticks once a minute so the live offer count is recomputed.
    val now = rememberMinuteNow()
    val selectable = round?.let { OfferStep.liveCount(it, now) } ?: 0
    // Any live offer moves straight on to the offers screen.
    LaunchedEffect(selectable) {
        // Reruns whenever the count changes, e.g. 0 to 2 triggers the replace, while 2 to 0 does
        // nothing.
        if (selectable > 0) replace("mt-offers")
    }
    val remaining = rememberRoundRemaining(round)
    val notice = rememberNoOffersNotice(model, round, remaining)
    val openMap = remember(replace) { { replace("ak-describe") } }
    // Both flags are keyed on roundId, so a new round starts with the sheet and slots closed.
    var slotsOpen by remember(model.roundId) { mutableStateOf(false) }
    var addingDetail by remember(model.roundId) { mutableStateOf(false) }

    if (model.roundId == null) {
        // Submitted but no round yet: wait.
        val awaiting = InviteUiState(
            null,
            headline = stringResource(R.string.p0_mti_waiting),
            detail = emptyList(),
            mode = stringResource(R.string.mti_priv),
            offers = DOTS.map { MapDot(it.first, it.second, false) },
            displayPhase = InviteDisplayPhase.AwaitingRound,
            revealed = true,
        )
        // The cancel action is offered only once the requested job has loaded.
        InviteScreen(
            state = awaiting,
            onBack = openMap,
            onChat = openMap,
            cancelAction = if (requestedJob == null) null else {
                { CancelRequestAction(requestedJob, model, replace) }
            },
        )
        return
    }
    // Slots are recomputed from the current minute each time slotsOpen flips.
    val slots = remember(slotsOpen) { otherSlots(now) }
    val retry = remember(model) { { model.retry() } }
    // RemoteContent covers the round's non-loaded states; retry goes to model.retry.
    RemoteContent(remote, onRetry = retry) {
        GlassScaffold(
            spine = Ember.Pursuit.copy(revealed = true),
            notice = notice,
            withRail = true,
        ) {
            InviteScreen(
                state = railInviteState(
                    round = it,
                    requestedJob = requestedJob,
                    cancellationPending = model.cancelling,
                    cancellationError = model.cancelError,
                    addingDetail = addingDetail,
                    detailWords = model.describeText,
                    remaining = remaining,
                    selectableCount = selectable,
                    slots = slots,
                ),
                onBack = back,
                onMap = openMap,
                onChat = openMap,
                onAddDetail = { addingDetail = true },
                onCancel = requestedJob?.let { state -> { model.cancelRequestedJob(state.id) } },
                onOtherSlots = { slotsOpen = true },
            )
        }
    }
    // Drawn after the scaffold; a change stores the words in model.describeText and closes the
    // sheet.
    if (addingDetail) {
        AddDetailSheet(
            false,
            onChange = { words ->
                model.describeText = words
                addingDetail = false
            },
            onDismiss = { addingDetail = false },
        )
    }
}
