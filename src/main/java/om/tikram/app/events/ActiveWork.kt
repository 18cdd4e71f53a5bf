package om.tikram.app.events

import java.util.Calendar
import java.util.TimeZone

/**
 * Decides whether the Active Work surface runs, for which audience, and when the next morning
 * delivery time is.
 */
object ActiveWork {

    /** Job statuses where the work is in motion. */
    val LIVE_JOB = setOf(
        "inviting", "booked", "assigned", "en_route", "arrived", "diagnosing",
        "change_order_pending", "in_progress", "parts_pending", "work_done",
    )

    /** Terminal job statuses; these count only within [DONE_TAIL_MS] after completion. */
    val DONE_JOB = setOf("completed", "closed")

    /** Lead statuses a pro holds open. */
    val OPEN_LEADS = setOf("shortlisted", "invited", "viewed", "asked", "accepted", "quoted", "awarded")

    /** How long after completion a finished job still counts as active work. */
    const val DONE_TAIL_MS: Long = 30L * 60_000L

    const val IDLE_GRACE_MS: Long = 30_000L

    /** Time zone used for the next-morning calculation. */
    private val MUSCAT: TimeZone = TimeZone.getTimeZone("Asia/Muscat")

    fun decide(i: WorkInputs): WorkDecision {
        // Signed out or paused → no work.
        if (!i.signedIn || i.paused) return WorkDecision.NONE
        // The context must match exactly; any other value yields no work.
        return when (i.contextKind) {
            // Customer: an open round, a live job, or a job finished within DONE_TAIL_MS.
            "customer" -> {
                // An open round counts even when no job is listed.
                val hasLive = i.roundOpen || i.jobs.any { it.status in LIVE_JOB }
                // A null doneAgoMs becomes -1 and never counts. The range takes 0 up to, but not
                // including, exactly 30 minutes.
                val hasFreshDone = i.jobs.any { it.status in DONE_JOB && (it.doneAgoMs ?: -1L) in 0 until DONE_TAIL_MS }
                if (hasLive || hasFreshDone) WorkDecision(WorkPhase.Live, Audience.Customer, i.category)
                else WorkDecision.NONE
            }
            // Pro: at least one open lead.
            "pro" -> if (i.openLeads > 0) WorkDecision(WorkPhase.Live, Audience.Pro)
            else WorkDecision.NONE
            else -> WorkDecision.NONE
        }
    }

    /** Runs only for an active decision with notifications enabled. */
    fun shouldRun(decision: WorkDecision, notificationsEnabled: Boolean): Boolean =
        decision.active && notificationsEnabled

    /** The next 07:00 in Asia/Muscat after [nowMs] (today if it is still before 07:00). */
    fun nextMorning(nowMs: Long): Long {
        // The calendar is in Muscat's zone, so hour 7 means Muscat local time whatever the device
        // zone is.
        val cal = Calendar.getInstance(MUSCAT).apply {
            timeInMillis = nowMs
            set(Calendar.HOUR_OF_DAY, 7)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        // At exactly 07:00 the result is the next day's 07:00. The day add rolls over month ends.
        if (cal.timeInMillis <= nowMs) cal.add(Calendar.DAY_OF_MONTH, 1) // 07:00 already passed → tomorrow
        return cal.timeInMillis
    }
}
