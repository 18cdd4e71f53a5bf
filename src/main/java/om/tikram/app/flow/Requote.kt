package om.tikram.app.flow

import om.tikram.app.data.model.InviteRound
import om.tikram.app.data.model.Offer

/**
 * Statuses that make a round live for requotedRound. Matching is exact, and a round in any other
 * status is never returned.
 */
private val LIVE_ROUND = setOf(
    "pending_approval", "shortlisting", "inviting", "open", "topped_up"
)

/**
 * For a cancelled round, the first other round in [rounds] that is still live;
 * null when [current] is not cancelled or no such round exists.
 */
fun requotedRound(current: InviteRound, rounds: List<InviteRound>): InviteRound? =
    if (current.status != "cancelled") null
    else rounds.firstOrNull { it.id != current.id && it.status in LIVE_ROUND }

/**
 * Expired offers from the other cancelled rounds; the offers of [current]
 * itself are excluded.
 */
fun closedEarlierOffers(current: InviteRound, rounds: List<InviteRound>): List<Offer> =
    rounds
        .asSequence()
        .filter { it.id != current.id && it.status == "cancelled" }
        .flatMap { it.offers.asSequence() }
        .filter { it.status == "expired" }
        .toList()
