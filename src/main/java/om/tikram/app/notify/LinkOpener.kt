package om.tikram.app.notify

import om.tikram.app.flow.FlowModel
import om.tikram.app.flow.JobBack

/**
 * Opens a deep link: switches to the link's context if needed, seeds the
 * flow's ids via [LinkOpener.prepare] and navigates as [JobBack] decides.
 */
object LinkOpener {
    /**
     * [current] is the route the tap is leaving; null = unknown. [replace]
     * swaps the current entry in place when it may. [go] navigates, [root]
     * resets the stack.
     */
    fun open(
        model: FlowModel,
        link: DeepLink,
        go: (String) -> Unit,
        root: (String) -> Unit,
        current: String? = null,
        replace: ((String) -> Unit)? = null,
    ) {
        // Recorded as soon as a link is tapped, even when it is then ignored.
        model.live.opened()
        val contexts = model.backend.contexts
        val active = contexts.active.value
        val all = contexts.contexts.value

        // the link's context: the carried key wins; otherwise the kind, where
        // an active context of that kind stands
        val target = link.contextKey?.let { key -> all.find { it.key == key } }
            ?: link.contextKind?.let { kind ->
                if (active?.kind == kind) active else all.find { it.kind == kind }
            }
        // An unresolved target never switches, and neither does a target that is already active.
        val switching = target != null && target.key != active?.key
        // A mismatch needs both job ids known; a missing id on either side counts as the same job.
        val jobMismatch = link.jobId != null && model.jobId != null && link.jobId != model.jobId

        // without a switch, a link JobBack ignores changes nothing
        if (!switching && JobBack.openLink(current, link.route, !jobMismatch) == JobBack.Link.Ignore) {
            return
        }
        if (switching && target != null) {
            contexts.switchTo(target)
            // The invitation and switcher belong to the context being left.
            model.invitationId = null
            model.switcherOpen = false
        }
        // Runs after the switch, so homeRoute() reflects the new context.
        val dest = prepare(model, link)
        val home = model.homeRoute()
        // a switch rewinds to the new context's home
        if (switching) root(home)
        // The stack was just reset to home, so pushing it again would duplicate it.
        if (switching && dest == home) return
        // After a switch the old route is gone, so JobBack is given no current route.
        val action = JobBack.openLink(if (switching) null else current, dest, !jobMismatch)
        when (action) {
            JobBack.Link.Ignore -> Unit
            // Without a replace callback, a replace falls back to a push.
            JobBack.Link.Replace -> if (replace != null) replace(dest) else go(dest)
            JobBack.Link.Push -> go(dest)
        }
    }

    /**
     * Screens past jb-done record at most this rank in lastJobRank.
     */
    private const val DONE_RANK = 4                       // rank of jb-done
    private val JOB_ROUTES = setOf(
        "jb-booked", "jb-tracking", "jb-arrival", "jb-tracking-working", "jb-change-order", "jb-done", "jb-rate", "jb-released",
    )

    /** Seeds the model's ids from [link] and returns the landing route. */
    fun prepare(model: FlowModel, link: DeepLink): String = when {
        link.route in JOB_ROUTES -> {
            val jobId = link.jobId ?: model.jobId
            // Neither the link nor the model names a job.
            if (jobId == null) model.homeRoute()       // no job to show yet
            else {
                // a different job resets the job's ids
                if (model.jobId != jobId) {
                    model.jobId = jobId
                    model.intentId = null
                    // Starting at -1 lets any rank on the new job count as progress.
                    model.lastJobRank = -1
                }
                if (link.paymentIntentId != null) model.intentId = link.paymentIntentId
                val rank = FlowModel.routeRank(link.route).coerceAtMost(DONE_RANK)
                // lastJobRank only rises, so opening an earlier job screen never lowers it.
                if (rank > model.lastJobRank) model.lastJobRank = rank
                if (link.route == "jb-released") model.awaitingRelease = false
                link.route
            }
        }
        link.route == "mt-offers" -> {
            if (link.roundId != null && link.roundId != model.roundId) {
                model.roundId = link.roundId
                model.chosenOfferId = null
            }
            // without a round there is no board: land on home
            if (model.roundId == null) model.homeRoute() else link.route
        }
        link.route == "ak-describe" -> {
            // a different thread gets fresh state
            link.threadId?.let { id ->
                if (id != model.threadId) model.forgetThread()
                model.threadId = id
            }
            // askFromSeq becomes seq - 1 when unset or at or after seq. For example, -1 with seq
            // 10 gives 9, while 5 with seq 10 stays 5.
            link.seq
                ?.takeIf { model.askFromSeq < 0 || model.askFromSeq >= it }
                ?.let { model.askFromSeq = it - 1 }
            "ak-describe"
        }
        link.route == "pr-invite" -> {
            if (link.invitationId != null) model.invitationId = link.invitationId
            link.route
        }
        // Without a jobId nothing is seeded, and the link lands on pr-invite instead.
        link.route == "pr-awarded" -> {
            val jobId = link.jobId
            if (jobId != null) {
                model.awardedJobId = jobId
                model.awardSeenJobId = jobId
                model.techSelected = true
                "pr-awarded"
            } else "pr-invite"
        }
        link.route == "pr-payout" -> {
            if (link.jobId != null) model.awardedJobId = link.jobId
            link.route
        }
        link.route == "hm-care" -> {
            // All three care fields are overwritten, with null when the link carries none.
            model.careTaskFocus = link.careTaskId
            model.careAction = link.careAction
            model.careLinkOwner = link.careOwner
            link.route
        }
        // a blank code has nothing to seed: land on home
        link.route == "rn-household-join" -> {
            // A null code becomes empty, and padding is dropped before the code is stored.
            val code = link.householdCode?.trim().orEmpty()
            if (code.isEmpty()) model.homeRoute()
            else {
                model.householdInviteCode = code
                link.route
            }
        }
        else -> model.homeRoute()
    }

}
