package om.tikram.app.flow

import om.tikram.app.data.model.Job
import om.tikram.app.data.session.FlowIds

/**
 * A status added to ALL also needs a case in route and pearlIndex, or it routes to Home and shows
 * pearl 0.
 */
object JobStates {
    /** Every job lifecycle status the state machine handles. */
    val ALL = listOf(
        "inviting", "awaiting_approval", "booked", "assigned", "en_route", "arrived",
        "diagnosing", "change_order_pending", "in_progress", "parts_pending", "work_done",
        "completed", "closed", "cancelled", "no_show_customer", "expired",
    )

    // Job-card pearl state indices.
    const val PEARL_REQUESTED = 0; const val PEARL_OFFERS = 1; const val PEARL_CONFIRMED = 2
    const val PEARL_ON_THE_WAY = 3; const val PEARL_ARRIVED = 4; const val PEARL_IN_PROGRESS = 5
    const val PEARL_DONE = 6

    /** Terminal statuses — nothing left to resume. */
    val FINISHED = setOf("closed", "cancelled", "no_show_customer", "expired")

    /** Off-ramp statuses — the flow leaves its job screen back to Home. */
    val ENDED = setOf("cancelled", "no_show_customer", "expired")

    /** Job screens that are left for Home once an off-ramp status arrives. */
    private val ENDED_LEAVE = setOf(
        "jb-booked", "jb-tracking", "jb-arrival", "jb-tracking-working", "jb-change-order", "jb-done",
    )

    /** THE state routing table — current status → route, or "rn-jobs" (Home) for any other status. */
    fun route(status: String?, verified: Boolean = false): String = when (status) {
        "inviting" -> "mt-invite"; "booked", "assigned" -> "jb-booked"
        "en_route" -> "jb-tracking"
        "arrived" -> if (verified) "jb-tracking-working" else "jb-arrival"
        "diagnosing", "in_progress", "parts_pending" -> "jb-tracking-working"
        "change_order_pending" -> "jb-change-order"; "work_done", "completed" -> "jb-done"
        "closed" -> "jb-released"
        else -> "rn-jobs" // ENDED, awaiting_approval + unknown → Home
    }
    /** Whether work has begun — diagnosing onward. */
    fun workHasStarted(status: String?) =
        status in setOf("diagnosing", "in_progress", "parts_pending", "change_order_pending", "work_done", "completed", "closed")

    /** The server start time, but only once work has begun; null before that. */
    fun workStartedAt(status: String?, startedAt: String?): String? =
        if (workHasStarted(status)) startedAt else null

    /** Identity of the rendered state-detail phase; a verified arrival counts as its own phase. */
    fun stateKey(status: String?, verified: Boolean = false): String =
        if (status == "arrived" && verified) "arrived+verified" else status.orEmpty()

    /**
     * A job counts as verified if it matches the persisted verified id or the server already marks
     * arrival verified.
     */
    fun verified(job: Job, verifiedJobId: String?): Boolean =
        job.id == verifiedJobId || job.arrivalVerified

    /**
     * State-following decision — `follow(current, seen, status, verified)`. Given the status a poll
     * just saw, return the route to move to, or null to stay put.
     *
     *  - empty status, or the same state key as last seen → stay
     *  - ENDED (cancelled/no_show/expired) while on a job screen → leave back to Home
     *  - a route of "rn-jobs" (ended elsewhere or unknown status) → stay
     *  - don't follow TO `mt-invite`
     *  - don't re-route out of `jb-rate`, nor out of `jb-released`
     *  - already on the target → stay
     */
    fun follow(current: String?, seen: String?, status: String?, verified: Boolean): String? {
        // A poll that saw no status never moves the flow.
        if (status.isNullOrEmpty()) return null
        // seen is compared as a stateKey, so a move from "arrived" to a verified arrival still
        // re-routes.
        if (stateKey(status, verified) == seen) return null
        // This is checked before routing because every ENDED status routes to "rn-jobs", which the
        // next step treats as stay.
        if (status in ENDED && current in ENDED_LEAVE) return "rn-jobs"
        val target = route(status, verified)
        // Home is never followed here; only the ENDED-on-a-job-screen case above leaves for Home.
        return if (target == "rn-jobs") null
            else if (target == "mt-invite" || current == "jb-rate" || current == "jb-released") null
            else target.takeIf { it != current }
    }

    /**
     * The resume decision — `resumeRoute(ids, job)`. Given the persisted jobId and the job fetched
     * from the server, return the flow route to open, or null to re-land on home.
     */
    fun resumeRoute(ids: FlowIds, job: Job?): String? {
        if (ids.jobId == null) return null
        // A persisted job id with no fetched job returns the Home route, not null.
        val known = job ?: return "rn-jobs" // fetch failed/job gone → home
        // A finished job, or a completed one awaiting release, has nothing to resume.
        val over = known.status in FINISHED || (ids.awaitingRelease && known.status == "completed")
        if (over) return null
        val origin = route(known.status, verified(known, ids.verifiedJobId))
        // Invites and statuses without a job screen, such as awaiting_approval, are not resumed.
        return if (origin == "rn-jobs" || origin == "mt-invite") null else origin
    }

    /** Which of the 7 pearl states (by index) to show for a booking. */
    fun pearlIndex(pearl: String?, status: String?): Int {
        // A not-yet-booked (inviting) job is "waiting for offers" (1) — for a blank pearlState
        // as well as "requested".
        if (status == "inviting" && (pearl.isNullOrBlank() || pearl == "requested")) return PEARL_OFFERS
        // A known pearl value wins over the status, so pearl "confirmed" with status "en_route"
        // gives 2, not 3. The indices match the PEARL_ constants.
        return when (pearl) {
            "requested" -> PEARL_REQUESTED; "waiting_for_offers", "offers" -> PEARL_OFFERS
            "confirmed" -> PEARL_CONFIRMED; "on_the_way" -> PEARL_ON_THE_WAY; "arrived" -> PEARL_ARRIVED
            "in_progress" -> PEARL_IN_PROGRESS; "done", "completed" -> PEARL_DONE
            else -> when (status) {
                "inviting" -> PEARL_OFFERS // still waiting for offers
                "booked", "assigned" -> PEARL_CONFIRMED; "en_route" -> PEARL_ON_THE_WAY; "arrived" -> PEARL_ARRIVED
                "diagnosing", "in_progress", "parts_pending", "change_order_pending" -> PEARL_IN_PROGRESS
                "work_done", "completed", "closed" -> PEARL_DONE
                else -> PEARL_REQUESTED
            }
        }
    }
}
