package om.tikram.app.notify

import om.tikram.app.events.ServerEvent

/**
 * Stable notification ids, derived from the thing they announce rather than
 * from arrival order: another message in a thread replaces that thread's
 * notification.
 *
 * `hashCode` of a String is specified by the language (s[0]*31^(n-1) + ...),
 * so the id survives restarts and matches on every device.
 *
 * An event id that collides with [ONGOING] is moved by one, so no event can
 * update or cancel the ongoing notification.
 */
object NotificationIds {

    /** Id of the ongoing notification; event ids are kept clear of it. */
    const val ONGOING = 4821

    fun forEvent(event: ServerEvent): Int {
        val base = when (event) {
            is ServerEvent.MessageAdded -> "msg:${event.threadId}"
            is ServerEvent.OfferArrived -> "offer:${event.roundId}"
            is ServerEvent.JobStatusChanged -> "job:${event.jobId}"
            is ServerEvent.JobDoneNotice -> "jobdone:${event.jobId}"
            is ServerEvent.ChangeOrderNeedsApproval -> "co:${event.coId}"
            is ServerEvent.LeadInvited -> "lead:${event.invitationId}"
            is ServerEvent.Awarded -> event.invitationId?.let { "lead:$it" } ?: "award:${event.jobId}"
            is ServerEvent.PayoutReleased -> event.key
            is ServerEvent.Unknown -> event.key
        }
        val id = base.hashCode()
        // A base hash of 4821 becomes 4822. A different key that hashes to 4822 shares that id.
        return if (id == ONGOING) id + 1 else id
    }
}
