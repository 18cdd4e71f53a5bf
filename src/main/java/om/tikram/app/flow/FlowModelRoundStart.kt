package om.tikram.app.flow

import android.os.SystemClock
import java.util.UUID
import kotlin.coroutines.cancellation.CancellationException
import om.tikram.app.R
import om.tikram.app.data.api.TikramApiException
import om.tikram.app.data.model.InviteRound
import om.tikram.app.data.model.JobSpec
import om.tikram.app.data.model.PriceCard

// From a diagnosis to pros: the priced card of the spec opens an invite round (a Kashif visit's
// card too), pinned to the spec version the card was priced at. A household's staff send the same
// request, which the server holds for the owner's approval.

/** Server codes that mean the job's place or version must be settled again before inviting. */
private val ROUND_BLOCKED_CODES = setOf("stale_version", "location_gate_blocked", "location_locked", "validation_error")

/** The started round becomes the flow's: its job and round are followed from here. */
private fun FlowModel.followStartedRound(specId: String, round: InviteRound) {
    forgetJob()
    this.specId = specId
    jobId = round.jobId
    roundId = round.id
    roundStartedAt = SystemClock.elapsedRealtime()
    persist()
}

/**
 * Opens the invite round of [cardId] on [specId] at [specVersion]. A refusal about the place or
 * the version calls [onBlocked], any other failure [onFailure]; [onStarted] runs once the round is
 * the flow's.
 */
fun FlowModel.startRound(
    specId: String,
    cardId: String?,
    specVersion: Int?,
    onBlocked: () -> Unit = { refreshAndRevealFinalJobLocation(specId, true) },
    onFailure: () -> Unit = {},
    onStarted: () -> Unit,
) {
    val card = cardId ?: return onFailure()
    val clientRequestId = UUID.randomUUID().toString()
    val selectedAtStart = this.specId
    val locationAtStart = finalJobLocation
    launchAction(onFail = onFailure) {
        // Sent now or at the better time the server suggests, when it asks (the invite-timing card).
        val timing = finalLocationScope(specId)?.let { roundTiming(specId, it, selectedAtStart, locationAtStart, specVersion) }
        val round = try {
            backend.matching.startInviteRound(specId, card, jobSpecVersion = specVersion, clientRequestId = clientRequestId, timing = timing)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (e: TikramApiException) {
            if (e.code !in ROUND_BLOCKED_CODES) throw e
            onBlocked()
            return@launchAction
        }
        followStartedRound(specId, round)
        onStarted()
    }
}

/**
 * Opens the invite round of a Kashif visit ([target]'s card). Without a card id nothing starts
 * and [onMissingTarget] runs; a refusal calls [onCommitted] to go back to the Kashif.
 */
fun FlowModel.startKashifInviteRound(
    target: PayTarget.ForKashif,
    onInvited: () -> Unit,
    onCommitted: () -> Unit = {},
    onMissingTarget: () -> Unit = {},
) {
    val cardId = target.card.id ?: return onMissingTarget()
    startRound(
        specId = target.jobSpecId,
        cardId = cardId,
        specVersion = target.card.jobSpecVersion,
        onBlocked = {
            payTarget = null
            refreshAndRevealFinalJobLocation(target.jobSpecId, true)
            onCommitted()
        },
        onFailure = onCommitted,
    ) {
        payTarget = null
        onInvited()
    }
}

/** The bookable card of a routed spec is accepted: pros are invited once the place is settled. */
fun FlowModel.bookAfterAcceptance(spec: JobSpec, card: PriceCard, go: (String) -> Unit) {
    if (locationReadyFor(spec, card.jobSpecVersion, false)) {
        startRound(spec.id, card.id, card.jobSpecVersion) { go("mt-invite") }
    } else {
        refreshAndRevealFinalJobLocation(spec.id, true)
    }
}

/**
 * The Kashif visit at [priceBaisa] is accepted: with the place settled it goes through the pay
 * step, which opens its invite round; else the location card is shown again.
 */
fun FlowModel.acceptAndBookKashif(
    spec: JobSpec,
    locationReady: Boolean,
    card: PriceCard,
    priceBaisa: Long,
    go: (String) -> Unit,
) {
    if (!locationReady || priceBaisa <= 0L) {
        refreshAndRevealFinalJobLocation(spec.id, true)
        return
    }
    payTarget = PayTarget.ForKashif(spec.id, card)
    go("pay-accept")
}

/** Back to the conversation of the same request, with the composer open to add more. */
fun FlowModel.continueSameRequest(go: (String) -> Unit) {
    composerOpen = true
    go("ak-describe")
}

/** No card of the diagnosis can be booked: say so rather than start a round. */
fun FlowModel.reportInviteUnavailable() {
    notice = Notice(R.string.ak_closed)
}

/**
 * A household's staff member sends the request of [specId] to the owner: the round is opened and
 * the server holds it for the owner's approval. [onSent] runs once it is sent.
 */
fun FlowModel.sendStaffForApproval(specId: String, cardId: String, specVersion: Int?, onSent: () -> Unit) {
    if (roles.staffAskBusy) return
    roles.staffAskBusy = true
    val clientRequestId = UUID.randomUUID().toString()
    launchAction(onFail = { roles.staffAskBusy = false }) {
        val round = backend.matching.startInviteRound(specId, cardId, jobSpecVersion = specVersion, clientRequestId = clientRequestId)
        roles.staffAskBusy = false
        followStartedRound(specId, round)
        onSent()
    }
}
