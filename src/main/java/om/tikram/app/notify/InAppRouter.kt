package om.tikram.app.notify

import om.tikram.app.events.Audience
import om.tikram.app.events.ServerEvent
import om.tikram.app.flow.FlowModel
import om.tikram.app.flow.JobStates

/**
 * The pure decision "a live event just arrived — where should the client go?"
 * Platform-free so the whole table is unit-testable; callers turn the
 * returned [InAppAction] into navigation or a banner.
 *
 *  - [LOCKED] lists the onboarding screens: an auto-navigation there could
 *    trap the user, so events on them are ignored.
 *  - [OFFER_SCREENS] is the clobber guard: while the matchmaking board is on
 *    screen an offer never moves the user away.
 */
object InAppRouter {

    /** Onboarding screens, from ob-01-splash to ob-13b-ai-declined. */
    val LOCKED: Set<String> = setOf(
        "ob-01-splash", "ob-02-language",
        "ob-03a-welcome-1", "ob-03b-welcome-2", "ob-03c-welcome-3",
        "ob-04-role", "ob-05-phone", "ob-06-otp", "ob-06b-otp-wrong", "ob-06c-otp-locked",
        "ob-07-pin", "ob-09-name", "ob-09b-style", "ob-10-home",
        "ob-07b-pin-reset", "ob-09b-who-listed", "ob-14-licence",
        "ob-12-notifications", "ob-13-ai-consent", "ob-13b-ai-declined",
    )

    /**
     * Private to this router. pay-accept counts as an offer screen, so an offer for the same round
     * never navigates away from it.
     */
    private val OFFER_SCREENS = setOf("mt-offers", "mt-offer-detail", "pay-accept")

    /** Rank of the change-order screen in the job flow. */
    const val CHANGE_ORDER_RANK = 3

    /**
     * A null route counts as locked, so decide returns None while the open screen is unknown.
     */
    fun unlocked(route: String?): Boolean = route != null && route !in LOCKED

    /**
     * The action for [event] arriving while [route] is open in [ids]'s flow,
     * linked under [contextKey] (defaults to the event's own). An event for the
     * other side's context degrades to a banner on any route.
     */
    internal fun decide(
        event: ServerEvent,
        route: String?,
        ids: FlowIds,
        contextKey: String? = event.contextKey,
    ): InAppAction {
        if (!unlocked(route)) return InAppAction.None              // no events on locked screens
        // Checked before the deep link is built, so DeepLinks.forEvent never receives an Unknown
        // event. The Unknown branch at the end only keeps the when complete.
        if (event is ServerEvent.Unknown) return InAppAction.None  // an unknown event is inert

        val link = DeepLinks.forEvent(event, contextKey)
        // An event for the other side's context only gets a banner.
        if (ids.contextKind != null && ids.contextKind != DeepLinks.kindOf(event.audience)) {
            return InAppAction.Banner(link)
        }

        // A negative routeRank means the open route is outside the job flow.
        val jobScreen = FlowModel.routeRank(route) >= 0
        return when (event) {
            is ServerEvent.JobDoneNotice ->
                // already on this job's completion screen
                if (route == "jb-done" && event.jobId == ids.jobId) InAppAction.None
                else InAppAction.Banner(link)
            is ServerEvent.JobStatusChanged -> {
                // Rank is only compared once status is known to be non-null and not cancelled.
                val rank = FlowModel.jobRank(event.status)
                when {
                    event.status == null -> InAppAction.None
                    // a cancel never moves the user off the open screen
                    event.status == "cancelled" -> InAppAction.Banner(link)
                    // Tested before the rank check because lastJobRank belongs to ids.jobId, not
                    // to another job.
                    event.jobId != ids.jobId -> InAppAction.Banner(link)
                    // For example, with lastJobRank 3, an event of rank 3 or lower does nothing.
                    rank <= ids.lastJobRank -> InAppAction.None    // stale, out-of-order, or duplicate: ignore
                    // on a job screen: advance only to a strictly further rung
                    jobScreen && rank > FlowModel.routeRank(route) ->
                        InAppAction.Move(JobStates.route(event.status, ids.verified), replace = true, jobRank = rank)
                    jobScreen -> InAppAction.None
                    // from home the update re-stages the job flow
                    route == "hm-home" -> InAppAction.Move(
                        JobStates.route(event.status, ids.verified),
                        replace = false, jobRank = rank,
                    )
                    else -> InAppAction.Banner(link)
                }
            }
            // Advance the open job flow to the change-order screen, or re-stage it
            // from home; any other job or screen gets a banner.
            is ServerEvent.ChangeOrderNeedsApproval ->
                if (route == "jb-change-order") InAppAction.None // already there
                else if (event.jobId == ids.jobId && jobScreen) {
                    // Moves straight to CHANGE_ORDER_RANK without comparing lastJobRank.
                    InAppAction.Move("jb-change-order", replace = true, jobRank = CHANGE_ORDER_RANK)
                } else if (event.jobId == ids.jobId && route == "hm-home") {
                    InAppAction.Move("jb-change-order", replace = false, jobRank = CHANGE_ORDER_RANK)
                }
                else InAppAction.Banner(link)
            is ServerEvent.OfferArrived -> {
                // An offer without a roundId is treated as belonging to the open round.
                val sameRound = event.roundId == null || event.roundId == ids.roundId
                when {
                    sameRound && route == "mt-invite" -> InAppAction.Move("mt-offers", replace = true)
                    sameRound && route in OFFER_SCREENS -> InAppAction.None
                    // With no round on either side there is nothing to link, so off the board the
                    // offer is dropped, not bannered.
                    event.roundId == null && ids.roundId == null -> InAppAction.None
                    else -> InAppAction.Banner(link)
                }
            }
            // On an Ask screen a reply in the same thread (or an unknown one) is
            // shown there; otherwise it gets a banner.
            is ServerEvent.MessageAdded ->
                if (FlowModel.askRank(route) >= 0 &&
                    (event.threadId == null || ids.threadId == null || event.threadId == ids.threadId)
                ) InAppAction.None
                else InAppAction.Banner(link)
            // never clobber an open invitation decision
            is ServerEvent.LeadInvited ->
                if (route == "pr-invite") InAppAction.None
                else InAppAction.Banner(link)
            is ServerEvent.Awarded ->
                if (route == "pr-invite") InAppAction.None
                else if (route == "pr-awarded" && ids.awardedJobId == event.jobId) InAppAction.None // already on it
                else InAppAction.Banner(link)
            is ServerEvent.PayoutReleased ->
                if (event.audience == Audience.Pro && route == "pr-payout") InAppAction.None
                else if (event.audience == Audience.Customer && route == "jb-released") InAppAction.None // already on the final screen
                // home already shows the pending release
                else if (event.audience == Audience.Customer && route == "hm-home" &&
                    ids.awaitingRelease
                ) InAppAction.None
                else InAppAction.Banner(link)
            is ServerEvent.Unknown -> InAppAction.None
        }
    }
}
