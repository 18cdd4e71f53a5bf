package om.tikram.app.flow

import om.tikram.app.data.model.InviteRound
import om.tikram.app.data.model.Offer
import om.tikram.app.events.EventMapper

/** Rules for the offer step and how its invite round reads. */
object OfferStep {
    /** Whether the pearl at [pearlIndex] is the offer step's. */
    fun isCurrent(pearlIndex: Int): Boolean = pearlIndex == 1

    /**
     * The round's live count once the round has loaded, otherwise the job's own count.
     * Null is an unknown count, not zero.
     */
    fun resolvedCount(jobCount: Int?, roundLive: Int?, roundLoaded: Boolean): Int? =
        if (roundLoaded) roundLive else jobCount

    /**
     * Whether the customer can still pick [offer]: its status is not a dead one, not
     * cancelled and not expired on the server.
     */
    fun selectable(offer: Offer, nowMs: Long): Boolean =
        (offer.status ?: "") !in EventMapper.DEAD_OFFERS &&
            offer.status != "cancelled" &&
            !OfferValidity.serverExpired(offer.status)

    /** How many the customer can still choose between. */
    fun liveCount(round: InviteRound, nowMs: Long): Int =
        round.offers.count { selectable(it, nowMs) }

    /** Minutes left in [remainingMs], or null when there is no deadline. */
    fun minutesLeft(remainingMs: Long?): Int? = remainingMs?.let(::closesInMinutes)

    /** Which status line the round gets, or null when it gets none. */
    fun lineKind(minutesLeft: Int?, count: Int?, roundClosed: Boolean = false): OfferLine? =
        if (roundClosed) {
            // A closed round ignores the minutes and gets AllIn only with one or more offers.
            count?.takeIf { it > 0 }?.let { OfferLine.AllIn }
        } else {
            when {
                // While minutes remain, this line wins regardless of the count.
                minutesLeft != null && minutesLeft > 0 -> OfferLine.MinutesLeft
                // At zero minutes with offers in, the line reads AllIn; with no deadline (null)
                // there is no line even when offers exist.
                minutesLeft != null && count != null && count >= 1 -> OfferLine.AllIn
                else -> null
            }
        }

    /** Whether there is at least one offer to see. */
    fun showSeeOffers(count: Int?): Boolean = count != null && count >= 1
}
