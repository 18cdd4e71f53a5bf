package om.tikram.app.events

import om.tikram.app.data.model.UserContext

/**
 * The client's decisions about which of the user's contexts a pushed event
 * belongs to, and whether that context may see it at all.
 */
object EventPolicy {

    /**
     * Customer roles that must never receive price-bearing content.
     */
    val PRICE_MASKED_ROLES = setOf("staff")

    /**
     * Customer roles that see only the visit statuses of a job. Everything
     * else is dropped for these holders.
     */
    val VISIT_ONLY_ROLES = setOf("staff", "guest")

    /**
     * Statuses that operate a visit rather than the rest of the job.
     */
    val VISIT_STATUSES = setOf("booked", "assigned", "en_route", "arrived")

    /**
     * Whether [context] is a customer context whose role sees only visits.
     */
    fun visitOnly(context: UserContext?): Boolean =
        context != null && context.kind == "customer" && context.role in VISIT_ONLY_ROLES

    /**
     * A null context or a pro context never masks prices.
     */
    fun masksPrices(context: UserContext?): Boolean =
        context != null && context.kind == "customer" && context.role in PRICE_MASKED_ROLES

    /**
     * The holder context an event targets, from the user's [contexts]: the
     * event's `audience` names the side (`Pro` -> "pro", else "customer");
     * `contextKey` targets one of that side's contexts; failing that the
     * [active] context is used when it is one of that side's contexts;
     * failing that the first context of the side whose role is not
     * visit-only, else the side's first context. A cross-side context is
     * never used. Null means the user holds no matching context, the event
     * is unknown, or a gate dropped it.
     *
     * The result then passes the client-side gates:
     *  - price-masked roles drop all price-bearing events;
     *  - visit-only roles keep only status events for the visit statuses.
     */
    fun contextFor(
        event: ServerEvent,
        contexts: List<UserContext>,
        active: UserContext?,
    ): UserContext? {
        // Unknown events are dropped before any context lookup, so they never reach the gates.
        if (event is ServerEvent.Unknown) return null
        val kind = if (event.audience == Audience.Pro) "pro" else "customer"
        val candidates = contexts.filter { it.kind == kind }
        // With no context on the event's side, the result is null; it never falls back to a
        // context of the other side.
        if (candidates.isEmpty()) return null
        // The order matters: an explicit contextKey wins over the active context, and a role that
        // is not visit-only is preferred before settling on the first.
        val context = candidates.firstOrNull { it.key == event.contextKey }
            ?: active?.takeIf { a -> a.kind == kind && candidates.any { it.key == a.key } }
            ?: candidates.firstOrNull { it.role !in VISIT_ONLY_ROLES }
            ?: candidates.first()

        // The gates check only the chosen context. A price-bearing event aimed at a staff context
        // is dropped, not rerouted to another context.
        if (event.priceBearing && masksPrices(context)) return null
        if (visitOnly(context)) {
            // For visit-only roles, a status change outside VISIT_STATUSES is dropped too, not
            // only non-status events.
            val plainStatus = event is ServerEvent.JobStatusChanged && event.status in VISIT_STATUSES
            if (!plainStatus) return null
        }
        return context
    }
}
