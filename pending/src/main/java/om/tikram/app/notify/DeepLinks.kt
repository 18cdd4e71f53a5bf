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
    fun forEvent(event: ServerEvent, contextKey: String = event.contextKey): DeepLink {
        // Computed once and passed to every branch, so all links share the same kind.
        val kindKey = kindOf(event.audience)
        return when (event) {
            is ServerEvent.MessageAdded -> DeepLink(
                to = "ak-describe",
                kind = kindKey,
                job = contextKey,
                from = event.jobId,
                thread = event.threadId,
                seq = event.seq.takeIf { it > 0L },
            )
            is ServerEvent.OfferArrived -> DeepLink(
                to = "mt-offers", kind = kindKey,
                job = contextKey, round = event.roundId,
            )
            is ServerEvent.JobStatusChanged -> {
                // Cancelled jobs go home; other states route by the job state.
                val to = if (event.status == STATUS_CANCELLED) {
                    "hm-home"
                } else {
                    // Cancelled is checked first, so JobStates.route never sees that status.
                    JobStates.route(event.status)
                }
                // job holds the context key and from holds the event's job id; they differ when a
                // caller passes its own contextKey.
                DeepLink(to = to, kind = kindKey, job = contextKey, from = event.jobId)
            }
            is ServerEvent.JobDoneNotice ->
                DeepLink("jb-done", kindKey, contextKey, event.jobId)
            is ServerEvent.ChangeOrderNeedsApproval ->
                DeepLink("jb-change-order", kindKey, contextKey, event.jobId, coId = event.coId)
            is ServerEvent.LeadInvited -> DeepLink(
                to = "pr-invite", kind = kindKey,
                job = contextKey, invitationId = event.invitationId,
            )
            is ServerEvent.Awarded -> DeepLink(
                to = "pr-awarded", kind = kindKey,
                job = contextKey, from = event.jobId, invitationId = event.invitationId,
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
