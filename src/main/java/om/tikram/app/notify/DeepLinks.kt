package om.tikram.app.notify

import om.tikram.app.events.Audience
import om.tikram.app.events.ServerEvent
import om.tikram.app.flow.JobStates

/**
 * ServerEvent → typed [DeepLink].
 */
object DeepLinks {

    /** Status value of a cancelled job. */
    const val STATUS_CANCELLED = "cancelled"

    /**
     * Every audience other than Pro maps to "customer".
     */
    fun kindOf(audience: Audience): String = if (audience == Audience.Pro) "pro" else "customer"

    /** Push → DeepLink. [contextKey] falls back to the event's own context key. */
    fun forEvent(event: ServerEvent, contextKey: String? = event.contextKey): DeepLink {
        // Computed once and passed to every branch, so all links share the same kind.
        val kindKey = kindOf(event.audience)
        return when (event) {
            is ServerEvent.MessageAdded -> DeepLink(
                route = "ak-describe",
                contextKind = kindKey,
                contextKey = contextKey,
                jobId = event.jobId,
                threadId = event.threadId,
                seq = event.seq.takeIf { it > 0L },
            )
            is ServerEvent.OfferArrived -> DeepLink(
                route = "mt-offers", contextKind = kindKey,
                contextKey = contextKey, roundId = event.roundId,
            )
            is ServerEvent.JobStatusChanged -> {
                // Cancelled jobs go home; other states route by the job state.
                val to = if (event.status == STATUS_CANCELLED) {
                    "hm-home"
                } else {
                    // Cancelled is checked first, so JobStates.route never sees that status.
                    JobStates.route(event.status)
                }
                // contextKey holds the context key and jobId the event's job id; the key differs
                // from the event's own when a caller passes its own contextKey.
                DeepLink(route = to, contextKind = kindKey, contextKey = contextKey, jobId = event.jobId)
            }
            is ServerEvent.JobDoneNotice ->
                DeepLink("jb-done", kindKey, contextKey, event.jobId)
            is ServerEvent.ChangeOrderNeedsApproval ->
                DeepLink("jb-change-order", kindKey, contextKey, event.jobId, changeOrderId = event.coId)
            is ServerEvent.LeadInvited -> DeepLink(
                route = "pr-invite", contextKind = kindKey,
                contextKey = contextKey, invitationId = event.invitationId,
            )
            is ServerEvent.Awarded -> DeepLink(
                route = "pr-awarded", contextKind = kindKey,
                contextKey = contextKey, jobId = event.jobId, invitationId = event.invitationId,
            )
            is ServerEvent.PayoutReleased ->
                if (event.audience == Audience.Pro)
                    // Pros land on the payout screen without a payment intent; customers get
                    // jb-released carrying paymentIntentId.
                    DeepLink("pr-payout", kindKey, contextKey, event.jobId)
                else DeepLink("jb-released", kindKey, contextKey, event.jobId, paymentIntentId = event.paymentIntentId)
            is ServerEvent.Unknown -> {
                // No known target: pro → pr-invite, customer → home.
                if (event.audience == Audience.Pro)
                    // Only the context key is passed; no field of the unknown event is read.
                    DeepLink("pr-invite", kindKey, contextKey)
                else DeepLink("hm-home", kindKey, contextKey)
            }
        }
    }
}
