/*
 * Renders the invite-round screen for a job from state held in FlowModel. While the model has no
 * round, InviteRoute shows a spinner with a cancellation bar. Otherwise InviteRoundContent turns
 * the round, its funnel counts, the remaining seconds and any no-offers notice into one
 * InviteUiState, and wires the screen's callbacks back to model actions. InviteRoute owns the two
 * remembered flags, slotsOpen and addingDetail, and passes them down so the slot list and the
 * detail sheet survive recomposition. distanceLabel formats an offer's distance and drive time.
 */
package om.tikram.app.flow

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import om.tikram.app.R
import om.tikram.app.data.model.InviteRound
import om.tikram.app.data.model.Job
import om.tikram.app.data.model.Offer
import om.tikram.app.data.model.Window
import om.tikram.app.design.MapDot
import om.tikram.app.design.LocalTikramColors
import om.tikram.app.feature.match.AddDetailSheet
import om.tikram.app.feature.match.InviteDisplayPhase
import om.tikram.app.feature.match.InviteScreen
import om.tikram.app.feature.match.InviteUiState
import om.tikram.app.feature.match.NoOffersUi
import om.tikram.app.feature.match.ScheduledRoundUi

/**
 * Five fixed map-dot offsets. Dot i is lit when i is below the invited count, so 3 invited lights
 * the first three, and 5 or more lights all of them.
 */
private val DOTS = listOf(
    (-0.02f to -0.01f), (-0.006f to 0.012f), (0.015f to -0.018f), (0.028f to 0.005f), (-0.034f to 0.02f)
)

/**
 * Statuses treated as closed on the server; offering "ask again" requires the round status to be
 * one of these.
 */
private val SERVER_CLOSED = setOf("expired", "cancelled", "ended", "completed")

@Composable
internal fun InviteRoute(
    job: Job,
    model: FlowModel,
    back: () -> Unit,
    toThread: () -> Unit,
    replace: (String) -> Unit,
) {
    // These flags are kept across recomposition. slotsOpen reveals the alternative slot labels,
    // and addingDetail shows the detail sheet.
    val slotsOpen = remember { mutableStateOf(false) }
    val addingDetail = remember { mutableStateOf(false) }
    val round = model.inviteRound
    if (round == null) {
        // Keyed on Unit, so this runs once while the null-round branch stays composed. If loading
        // has already finished without a round, the route navigates back instead of spinning
        // indefinitely.
        LaunchedEffect(Unit) { if (!model.roundLoading) back() }
        Scaffold(
            containerColor = LocalTikramColors.current.surface,
            bottomBar = {
                JobCancellationControl(
                    job,
                    model,
                    onStartNew = { model.openAsk({ replace(it) }, fromCancel = true, category = job.category) },
                )
            },
        ) { padding ->
            Box(Modifier.fillMaxSize().padding(padding)) {
                CircularProgressIndicator(Modifier.align(Alignment.Center), color = LocalTikramColors.current.primary, strokeWidth = 2.dp)
            }
        }
    } else {
        val slots = model.wiaEffectiveSlots(job)
        // The cancellation control is offered only for a round with a non-blank id whose status is
        // not "done"; a null value hides it.
        val cancellationJob = round.takeIf { it.id.isNotBlank() && it.status != "done" }?.let { job }
        InviteRoundContent(
            remaining = model.roundSecondsLeft, selectableCount = model.candidates.size,
            notice = model.noOffers, model = model, slots = slots, addingDetail = addingDetail,
            cancellationJob = cancellationJob, back = back, slotsOpen = slotsOpen,
            toThread = toThread, replace = replace, r = round,
        )
        // The sheet is dismissed by clearing the flag before the words are handed to the model.
        if (addingDetail.value) {
            AddDetailSheet(
                onSave = { words ->
                    addingDetail.value = false
                    model.addRoundDetail(words)
                },
            )
        }
    }
}

@Composable
private fun InviteRoundContent(
    remaining: Long?,
    selectableCount: Int,
    notice: NoOffersUi?,
    model: FlowModel,
    slots: List<Window>,
    addingDetail: MutableState<Boolean>,
    cancellationJob: Job?,
    back: () -> Unit,
    slotsOpen: MutableState<Boolean>,
    toThread: () -> Unit,
    replace: (String) -> Unit,
    r: InviteRound,
) {
    val progress = inviteFunnelSummary(r.funnel)
    // A negative invited count from the funnel is treated as unknown.
    val invited = progress.invited?.takeIf { it >= 0 }
    // This stays null when the remaining seconds are unknown, which also suppresses the deadline
    // text.
    val closesInMinutes = remaining?.let { closesInMinutes(it) }
    val roundClosed = isRoundClosed(r.status, remaining)
    val still = stringResource(if (roundClosed) R.string.p0_mti_closed else R.string.p0_mti_still)
    // The deadline appears only when a minute count exists and the round is still open. It is then
    // joined to the still/closed text with a middle dot, as in "still · closes in 4".
    val deadline = if (closesInMinutes != null && !roundClosed) {
        stringResource(R.string.p0_mti_closes, closesInMinutes)
    } else {
        null
    }
    // A round counts as scheduled only with a non-blank label, which the !! below depends on. A
    // blank "now" label from the last timing becomes null.
    val sched = r.takeIf { it.scheduled && !it.scheduledLabel.isNullOrBlank() }?.let {
        ScheduledRoundUi(it.scheduledLabel!!, it.scheduledNote, model.lastInviteTiming?.nowLabel?.takeIf { label -> label.isNotBlank() }, model.sendNowBusy)
    }
    // A scheduled round always uses RequestStatus. Otherwise the phase comes from the status,
    // candidate count, notice, remaining time and invited count.
    val phase = if (sched != null) InviteDisplayPhase.RequestStatus
    else inviteDisplayPhase(roundKnown = true, status = r.status, selectableCount, hasNoOffersNotice = notice != null, remaining, invited)
    InviteScreen(
        value = InviteUiState(
            invited = invited,
            sub = if (phase == InviteDisplayPhase.NoProsAvailable) {
                stringResource(R.string.mti_title_zero_body)
            } else if (progress.candidates == null || progress.eligible == null || invited == null) {
                null
            } else {
                stringResource(R.string.flow_funnel, progress.candidates, progress.eligible, invited)
            },
            criteria = if (phase == InviteDisplayPhase.NoProsAvailable) emptyList() else listOf(stringResource(R.string.flow_crit1), stringResource(R.string.flow_crit2), stringResource(R.string.flow_crit3), stringResource(R.string.flow_crit4)),
            privacy = stringResource(R.string.mti_priv),
            dots = DOTS.mapIndexed { i, (x, y) -> MapDot(x, y, invited != null && i < invited) },
            noOffers = notice,
            phase = phase,
            // Scheduled rounds hide the live status line.
            roundLine = if (sched != null) null else inviteRoundLine(phase, if (deadline != null) "$still \u00b7 $deadline" else still),
            showThread = true,
            canAskAgain = notice != null && r.status in SERVER_CLOSED && model.canAskAgain &&
                (r.status != "cancelled" || model.requoteNone == r.id),
            otherSlots = slots.takeIf { slotsOpen.value }?.map { offeredSlotLabel(it, model.language) },
            askingAgain = model.askAgainBusy,
            requoteNotice = requoteNotice(model, r),
            scheduled = sched,
        ),
        onBack = back,
        onShowSlots = { slotsOpen.value = true },
        onCancel = toThread,
        onAskAgain = { model.askAgain() },
        onAskAgainAt = { idx -> slots.getOrNull(idx)?.let { model.askAgain(listOf(it)) } },
        onAddDetail = if (roundOpenForDetail(r.status, remaining)) {
            { addingDetail.value = true }
        } else {
            null
        },
        onSendNow = { model.sendScheduledRoundNow() },
        cancellationControl = cancellationJob?.let { job ->
            {
                JobCancellationControl(
                    job,
                    model,
                    onStartNew = { model.openAsk({ replace(it) }, fromCancel = true, category = job.category) },
                )
            }
        },
    )
}

@Composable
internal fun distanceLabel(o: Offer): String? {
    // An empty string from km means the distance is unknown, so no label is produced. A missing
    // drive estimate is shown as 0 minutes.
    val km = km(o.distanceKmRounded); if (km.isEmpty()) return null
    return stringResource(R.string.flow_distance, km, o.driveMinEstimate ?: 0)
}
