/*
 * Turns a request's round status, offer counts and invited count into a display phase. The show
 * and line helpers decide what the invite screen shows from that phase alone, and the counter also
 * reads the invited count.
 */
package om.tikram.app.flow

import om.tikram.app.data.model.Funnel
import om.tikram.app.data.model.Job
import om.tikram.app.feature.match.InviteDisplayPhase

/** Funnel counts, with negative values treated as unknown. */
fun inviteFunnelSummary(funnel: Funnel?): InviteFunnelSummary {
    val cand = funnel?.candidates?.takeIf { it >= 0 }
    val eligible = funnel?.eligible?.takeIf { it >= 0 }
    val invited = funnel?.invited?.takeIf { it >= 0 }
    return InviteFunnelSummary(candidates = cand, eligible = eligible, invited = invited)
}

/**
 * The status line is replaced with null only in the RequestStatus and NoProsAvailable phases.
 */
fun inviteRoundLine(phase: InviteDisplayPhase, statusLine: String): String? =
    if (phase == InviteDisplayPhase.RequestStatus ||
        phase == InviteDisplayPhase.NoProsAvailable
    ) {
        null
    } else {
        statusLine
    }

/**
 * Never shown while awaiting the round. NoProsAvailable shows it even with a zero or null count,
 * and every other phase needs a positive count.
 */
fun showInviteCounter(phase: InviteDisplayPhase, invitedCount: Int?): Boolean =
    phase != InviteDisplayPhase.AwaitingRound &&
        ((invitedCount != null && invitedCount > 0) ||
            phase == InviteDisplayPhase.NoProsAvailable)

fun showNoOffersNoticeCard(phase: InviteDisplayPhase): Boolean =
    phase == InviteDisplayPhase.NoOffersNotice

fun inviteJobCancelled(requestJobId: String?, loadedJob: Job?): Boolean =
    !requestJobId.isNullOrBlank() && loadedJob?.id == requestJobId && loadedJob.status == "cancelled"

fun inviteDisplayPhase(
    roundKnown: Boolean,
    status: String?,
    selectableOffers: Int,
    hasNoOffersNotice: Boolean,
    remainingMs: Long?,
    invitedCount: Int? = null,
): InviteDisplayPhase {
    if (!roundKnown) return InviteDisplayPhase.AwaitingRound
    if (selectableOffers > 0) return InviteDisplayPhase.OffersAvailable
    // Zero invited with status open, topped_up or closed skips the chain and returns
    // NoProsAvailable. For example, invitedCount 0 with "open" gives NoProsAvailable, while a null
    // count enters the chain and returns RequestStatus.
    if (invitedCount != 0 || status !in setOf("open", "topped_up", "closed")) {
        return when {
            invitedCount == null -> InviteDisplayPhase.RequestStatus
            hasNoOffersNotice -> InviteDisplayPhase.NoOffersNotice
            status == "cancelled" && invitedCount == 0 -> InviteDisplayPhase.RequestStatus
            invitedCount == 0 && !isRoundClosed(status, remainingMs) -> InviteDisplayPhase.RequestStatus
            status in setOf("scheduled", "pending_approval") -> InviteDisplayPhase.RequestStatus
            isRoundClosed(status, remainingMs) -> InviteDisplayPhase.NoOffersNotice
            roundOpenForDetail(status, remainingMs) -> InviteDisplayPhase.WaitingForOffers
            else -> InviteDisplayPhase.RequestStatus
        }
    }
    return InviteDisplayPhase.NoProsAvailable
}
