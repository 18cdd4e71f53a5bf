package om.tikram.app.flow

import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import om.tikram.app.data.model.InviteRound
import om.tikram.app.data.model.Job
import om.tikram.app.data.model.Window

/**
 * Whether the customer wants the round sent now or at the better time the server suggests. When
 * the server has a question for this spec, the invite-timing card asks it and this waits for the
 * answer; a dismissed card, a question with nothing to ask, or a scope that moved on while it was
 * asked give no timing.
 */
internal suspend fun FlowModel.inviteTimingChoice(jobSpecId: String, isCurrent: () -> Boolean): String? {
    val timing = backend.matching.inviteTiming(jobSpecId)
    lastInviteTiming = timing
    if (timing == null || !timing.askable || !isCurrent()) return null
    val answer = CompletableDeferred<String?>()
    inviteTimingAnswer = answer
    inviteTimingQuestion = timing
    return try {
        answer.await()?.takeIf { isCurrent() }
    } finally {
        inviteTimingQuestion = null
        inviteTimingAnswer = null
    }
}

/**
 * Whether a round may still be opened for [jobSpecId]: the location's request scope is current and
 * the spec and its confirmed location are the ones the invite started with ([jobSpecVersion] is
 * the version the server checks).
 */
internal fun FlowModel.openRoundInviteScopeCurrent(
    inviteScope: FinalLocationRequestScope,
    selectedSpecAtStart: String?,
    jobSpecId: String,
    confirmedLocationAtStart: FinalJobLocationState,
    jobSpecVersion: Int?,
): Boolean =
    finalLocationScopeCurrent(inviteScope) && specId == selectedSpecAtStart && jobSpecId == inviteScope.specId &&
        finalJobLocation == confirmedLocationAtStart

/** The times the request can be asked again at: the next mornings and evening. */
fun FlowModel.wiaEffectiveSlots(job: Job): List<Window> = otherSlots(System.currentTimeMillis())

/** Whether the followed request can be asked again: it has a spec to ask on. */
val FlowModel.canAskAgain: Boolean get() = specId != null

/**
 * Asks pros again for the followed request, at [windows] when given: a fresh round on the spec's
 * priced card becomes the flow's. One ask at a time.
 */
fun FlowModel.askAgain(windows: List<Window> = emptyList()) {
    val spec = specId ?: return
    if (askAgainBusy) return
    askAgainBusy = true
    launchAction(onFail = { askAgainBusy = false }) {
        val card = backend.ask.priceCards(spec).firstOrNull()
        val round = card?.let {
            backend.matching.startInviteRound(spec, it.id, windows, jobSpecVersion = card.jobSpecVersion, clientRequestId = UUID.randomUUID().toString())
        }
        askAgainBusy = false
        if (round != null && specId == spec) followRound(round)
    }
}

/** Sends the scheduled round of the flow now rather than at its time. */
fun FlowModel.sendScheduledRoundNow() {
    val id = roundId ?: return
    if (sendNowBusy) return
    sendNowBusy = true
    launchAction(onFail = { sendNowBusy = false }) {
        val round = backend.matching.sendRoundNow(id)
        sendNowBusy = false
        if (roundId == id) followRound(round)
    }
}

/** [round] becomes the flow's round, on its job. */
private fun FlowModel.followRound(round: InviteRound) {
    if (round.jobId != null && round.jobId != jobId) forgetJob()
    jobId = round.jobId ?: jobId
    roundId = round.id
    roundStartedAt = android.os.SystemClock.elapsedRealtime()
    persist()
}
