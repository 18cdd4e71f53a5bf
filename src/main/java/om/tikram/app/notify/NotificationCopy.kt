package om.tikram.app.notify

import om.tikram.app.R
import om.tikram.app.data.model.InviteRound
import om.tikram.app.data.model.Job
import om.tikram.app.data.model.JobRef
import om.tikram.app.data.model.LeadView
import om.tikram.app.design.formatOmr
import om.tikram.app.events.ActiveWork
import om.tikram.app.events.Audience
import om.tikram.app.events.EventMapper
import om.tikram.app.events.ServerEvent
import om.tikram.app.events.When
import om.tikram.app.events.WorkDecision
import om.tikram.app.flow.JobStates
import om.tikram.app.flow.firstName
import om.tikram.app.flow.km
import om.tikram.app.flow.muscatTime
import om.tikram.app.flow.parseInstant

/**
 * The words of every notification. Pure: everything user-visible comes back
 * as a [Text] that is resolved against the device locale when rendered.
 */
object NotificationCopy {

    private const val INVITING = "inviting"

    private val dashTokens = setOf("", "", "-", "")

    val publicTitle: Text = Text.Res(R.string.ntf_public_title)

    /**
     * The category phrase for a canonical category.
     * Unknown ⇒ the generic "any" phrase.
     */
    fun whatRes(category: String?): Int = when (category) {
        "elec" -> R.string.ntf_what_elec
        "clean" -> R.string.ntf_what_clean
        "ac" -> R.string.ntf_what_ac
        "water" -> R.string.ntf_what_water
        "plumb" -> R.string.ntf_what_plumb
        "appl" -> R.string.ntf_what_appl
        "pest" -> R.string.ntf_what_pest
        else -> R.string.ntf_what_any
    }

    /**
     * Job / request title for notification bodies: at most the first three
     * words of the title. Anything that isn't clearly a human title yields
     * the category phrase instead. Pure: deterministic for a given title.
     */
    fun jobName(title: String?, category: String?): Text =
        shortTitle(title)?.let { Text.Raw(it) } ?: Text.Res(whatRes(category))

    /**
     * The first three words of a title, or null when there is no clear
     * human title (fewer than two words, "Job", or a bare dash token).
     */
    private fun shortTitle(title: String?): String? {
        val cleaned = (title ?: "")
            .trim()
            .split(Regex(""))
            .map { it.trim(*charArrayOf()) }
            // Drop empties and any token that is only a dash/separator.
            .filter { it.isNotEmpty() && it !in dashTokens }
        if (cleaned.size < 2) return null // one token ⇒ no clear human title
        val head = cleaned.take(3).joinToString(" ")
        return head.takeIf { it.isNotEmpty() && !it.equals("Job", ignoreCase = true) && it !in dashTokens }
    }

    private fun usableCode(code: String?): String? =
        code?.trim()?.takeIf { it.isNotEmpty() && it !in dashTokens }

    /** The formatted amount without its currency prefix. */
    fun omrDigits(baisa: Long): String =
        formatOmr(baisa).removePrefix("").trim()

    /** "{x} OMR" formatted, straight. */
    fun omr(baisa: Long): Text = Text.Res(R.string.ntf_omr, listOf(omrDigits(baisa)))

    /** Job code spelled one character at a time ("B 4 7 2"). */
    fun spaced(code: String): String = code.trim().toCharArray().joinToString(" ")

    /** An Oman-time window line — the server's own label, or the window
     *  rendered straight as Oman local time. */
    fun window(w: When?): String {
        if (w == null) return ""
        w.label?.takeIf { it.isNotBlank() }?.let { return it }
        val s = muscatTime(w.startAt)
        val e = muscatTime(w.endAt)
        return if (e.isEmpty()) s else s + "" + e
    }

    /** The trimmed full name, or the generic "your technician". */
    private fun name(full: String?): Text =
        full?.trim()?.takeIf { it.isNotEmpty() }?.let { Text.Raw(it) }
            ?: Text.Res(R.string.ntf_your_tech)

    /** First name only, or the generic "your technician". */
    private fun first(full: String?): Text = firstName(full).takeIf { it.isNotEmpty() }?.let { Text.Raw(it) }
        ?: Text.Res(R.string.ntf_your_tech)

    /** Channel id for a domain event. */
    fun channelOf(event: ServerEvent): String = when (event) {
        is ServerEvent.MessageAdded -> "messages"
        is ServerEvent.OfferArrived -> "offers"
        is ServerEvent.JobStatusChanged ->
            when (event.status) {
                "change_order_pending" -> "approvals"
                "closed", "completed" -> "done"
                "work_done" -> "done"
                else -> "visit"
            }
        is ServerEvent.JobDoneNotice -> "done"
        is ServerEvent.ChangeOrderNeedsApproval -> "approvals"
        is ServerEvent.LeadInvited -> "leads"
        is ServerEvent.Awarded -> "jobs"
        is ServerEvent.PayoutReleased ->
            // The Pro's own payout rides its own channel, apart from the customer's.
            if (event.audience == Audience.Pro) "payouts" else "money"
        is ServerEvent.Unknown -> "visit"
    }

    /** The single job id a pushed event is about, when it is about one.
     *  Null for message/offer events. */
    fun jobIdOf(event: ServerEvent): String? = when (event) {
        is ServerEvent.JobStatusChanged -> event.jobId
        is ServerEvent.JobDoneNotice -> event.jobId
        is ServerEvent.ChangeOrderNeedsApproval -> event.jobId
        is ServerEvent.Awarded -> event.jobId
        is ServerEvent.PayoutReleased -> event.jobId
        else -> null
    }

    /**
     * The public job reference this pushed event is about, or null. It is
     * looked up locally from the jobs/leads the app has already fetched; an
     * event with nothing cached simply has no reference.
     *
     * [followedRef] is the reference of the currently-followed job, used as a
     * last resort when the event names that job ([followedJobId]) or the
     * awarded job ([awardedJobId]).
     */
    fun refOf(
        event: ServerEvent,
        jobs: Map<String, Job> = emptyMap(),
        leads: List<LeadView> = emptyList(),
        followedJobId: String? = null,
        awardedJobId: String? = null,
        followedRef: String? = null
    ): String? {
        val id = jobIdOf(event) ?: return null
        jobs[id]?.jobRef?.let { return it }
        leads.firstOrNull { it.jobId == id }?.shownJobRef()?.let { return it }
        // Use the followed job's ref only when this event is about that exact job.
        if (followedRef != null && (id == followedJobId || id == awardedJobId)) return followedRef
        return null
    }

    /**
     * The notification copy for a pushed event, or null when the event gets
     * no notification. Events that name a job get its reference appended.
     */
    fun forEvent(event: ServerEvent, category: String? = null, staff: Boolean = false, jobRef: String? = null): Copy? {
        val channel = channelOf(event)
        val copy: Copy? = when (event) {
            // Title is the sender (or the concierge), body the message line itself.
            is ServerEvent.MessageAdded -> Copy(
                channel,
                if (event.senderKind == "concierge") Text.Res(R.string.karim)
                else event.senderLabel?.trim()?.takeIf { it.isNotEmpty() }
                    ?.let { Text.Raw(it) } ?: Text.Res(R.string.ntf_msg_title),
                // The line, or a generic fallback — never null.
                event.preview?.let { Text.Raw(it) } ?: Text.Res(R.string.ntf_msg_generic),
                category = "msg",
                action = Text.Res(R.string.ntf_act_open)
            )
            is ServerEvent.OfferArrived -> offer(event, channel, category)
            is ServerEvent.JobStatusChanged -> job(event, channel, staff, category)
            is ServerEvent.JobDoneNotice -> Copy(
                channel,
                Text.Res(R.string.jd_notice_title),
                Text.Res(
                    when (event.notice) {
                        "return_proposed" -> R.string.jd_notice_return_proposed
                        "return_done" -> R.string.jd_notice_return_done
                        "return_declined" -> R.string.jd_notice_return_declined
                        "reminder" -> R.string.jd_notice_reminder
                        "final_reminder" -> R.string.jd_notice_final
                        "auto_confirmed" -> R.string.jd_notice_auto
                        "capture_help" -> R.string.jd_capture_help
                        else -> R.string.jd_notice_return
                    }
                ),
                category = "status",
                action = Text.Res(R.string.ntf_act_open_job)
            )
            is ServerEvent.ChangeOrderNeedsApproval -> Copy(
                channel,
                // The tech's first name, plus the amount when known.
                if (event.amountBaisa != null)
                    Text.Res(R.string.ntf_c7_title, listOf(first(event.techName), omr(event.amountBaisa)))
                else
                    Text.Res(R.string.ntf_c7_title_noamount, listOf(first(event.techName))),
                // The finding and the new total; absent ones omit their line,
                // and a generic line stands in when both are missing.
                Text.Join(
                    listOfNotNull(
                        event.finding?.trim()?.takeIf { it.isNotEmpty() }?.let { Text.Raw(it) },
                        event.newTotalBaisa?.let { Text.Res(R.string.ntf_c7_new_total, listOf(omr(it))) }
                    ).ifEmpty { listOf(Text.Res(R.string.ntf_c7_body_generic)) }
                ),
                category = "status",
                action = Text.Res(R.string.ntf_act_approve)
            )
            is ServerEvent.LeadInvited -> Copy(
                channel,
                // "New lead · {distance} · {fixed price}"; absent parts are omitted.
                Text.Join(
                    listOfNotNull(
                        Text.Res(R.string.ntf_p1_new),
                        event.distanceKm?.let { km(it)?.takeIf { s -> s.isNotEmpty() }
                            ?.let { s -> Text.Res(R.string.ntf_p1_km, listOf(s)) } },
                        event.priceBaisa?.let { Text.Res(R.string.ntf_p1_fixed, listOf(omr(it))) })
                ),
                // Title · summary · window · earnings; absent fields are omitted,
                // and the response deadline stands in when all are missing.
                Text.Join(
                    listOfNotNull(
                        event.title?.trim()?.takeIf { t -> t.isNotEmpty() }?.let { Text.Raw(it) },
                        summaryPart(event.summary),
                        window(event.window).takeIf { window -> window.isNotEmpty() }?.let { window -> Text.Raw(window) },
                        event.earningsBaisa?.let { Text.Res(R.string.ntf_p1_earn, listOf(omr(it))) },
                    ).ifEmpty {
                        listOf(
                            muscatTime(event.expiresAt).takeIf { it.isNotEmpty() }
                                ?.let { Text.Res(R.string.ntf_lead_body, listOf(it)) }
                                ?: Text.Res(R.string.ntf_lead_body_soon)
                        )
                    }
                ),
                category = "event",
                action = Text.Res(R.string.ntf_act_accept),
                countdownTo = event.expiresAt
            )
            is ServerEvent.Awarded -> Copy(
                channel,
                Text.Res(R.string.ntf_p3_title_nocode),
                Text.Res(R.string.ntf_p3_body_msg),
                category = "event",
                action = Text.Res(R.string.ntf_act_assign)
            )
            is ServerEvent.PayoutReleased ->
                if (event.audience == Audience.Pro) {
                    Copy(
                        channel,
                        event.amountBaisa?.let { Text.Res(R.string.ntf_p9_title, listOf(omr(it))) }
                            ?: Text.Res(R.string.ntf_p9_title_noamount),
                        Text.Res(R.string.ntf_p9_body_nocode),
                        category = "status",
                        action = Text.Res(R.string.ntf_act_statement)
                    )
                } else {
                    Copy(
                        channel,
                        // The merchant's name when known, else a generic title.
                        event.merchantName?.trim()?.takeIf { it.isNotEmpty() }
                            ?.let { Text.Res(R.string.ntf_c9_title, listOf(it)) }
                            ?: Text.Res(R.string.ntf_c9_title_generic),
                        Text.Join(
                            listOfNotNull(
                                Text.Res(R.string.ntf_c9_no_complaints),
                                event.amountBaisa?.let { Text.Res(R.string.ntf_c9_paid, listOf(omr(it))) },
                                Text.Res(R.string.ntf_c9_guarantee),
                            )
                        ),
                        category = "status",
                        action = Text.Res(R.string.ntf_act_receipt)
                    )
                }
            is ServerEvent.Unknown -> null
        }
        // Attach the public job ref only to events that name a job. A null
        // ref leaves the copy untouched.
        val namesAJob = event is ServerEvent.JobStatusChanged ||
            event is ServerEvent.JobDoneNotice ||
            event is ServerEvent.ChangeOrderNeedsApproval ||
            event is ServerEvent.Awarded ||
            event is ServerEvent.PayoutReleased
        return if (namesAJob) copy?.withRef(jobRef) else copy
    }

    /**
     * Appends the job's own reference to the body as the last line. An
     * unreadable or absent ref leaves the copy unchanged.
     */
    private fun Copy.withRef(jobRef: String?): Copy {
        val ref = JobRef.read(jobRef) ?: return this
        return copy(body = Text.Join(listOf(body, Text.Res(R.string.jobs_ref, listOf(ref)))))
    }

    /** As [withRef], for the on-going note. */
    private fun OngoingCopy.withRef(jobRef: String?): OngoingCopy {
        val ref = JobRef.read(jobRef) ?: return this
        return copy(body = Text.Join(listOf(body, Text.Res(R.string.jobs_ref, listOf(ref)))))
    }

    /**
     * Offer-ready: the sender (and merchant) in the title; the window, the
     * all-in total and the recommendation flag in the body. The action
     * offers a comparison only with more than one offer.
     */
    private fun offer(event: ServerEvent.OfferArrived, channel: String, category: String?): Copy {
        val merchant = event.fromName?.trim()?.takeIf { it.isNotEmpty() }
        val title = event.merchantName?.trim()?.takeIf { it.isNotEmpty() && it != merchant }
        return Copy(
            channel,
            when {
                merchant != null && title != null -> Text.Res(R.string.ntf_c1_title, listOf(merchant, title))
                merchant != null -> Text.Res(R.string.ntf_c1_title_short, listOf(merchant))
                // No sender in the payload — the category phrase.
                else -> Text.Res(R.string.ntf_c1_title_generic, listOf(Text.Res(whatRes(category))))
            },
            Text.Join(
                listOfNotNull(
                    // The proposed window, Oman time.
                    window(event.window).takeIf { it.isNotEmpty() }?.let { Text.Raw(it) },
                    event.totalBaisa?.let { Text.Res(R.string.ntf_c1_all_in, listOf(omr(it))) },
                    if (event.recommended) Text.Res(R.string.ntf_c1_recommended) else null,
                ).ifEmpty { listOf(Text.Res(R.string.ntf_c1_body_generic)) }
            ),
            category = "recommendation",
            action = if (event.offers > 1) Text.Res(R.string.ntf_act_compare, listOf(event.offers))
            else Text.Res(R.string.ntf_act_see_offer)
        )
    }

    /** Puts the job's short name ahead of [line]. */
    private fun withJob(line: Text, title: String?, category: String?): Text =
        Text.Join(listOf(jobName(title, category), line))

    /**
     * Copy for a job status change, or null for statuses that get no
     * notification here.
     */
    private fun job(event: ServerEvent.JobStatusChanged, channel: String, staff: Boolean, category: String?): Copy? {
        val code = usableCode(event.jobCode)
        val status = event.status ?: return null
        val w = window(event.window)
        return when (status) {
            // Booked/assigned: needs a tech name; staff also see the window.
            "booked", "assigned" -> {
                val techName = event.techName
                if (techName.isNullOrBlank()) return null
                if (staff) {
                    val copy =
                        if (w.isNotEmpty()) Text.Res(R.string.ntf_c3_title_staff, listOf(name(event.techName), w))
                        else Text.Res(R.string.ntf_c3_title_staff_nowindow, listOf(name(event.techName)))
                    val body =
                        if (code != null) Text.Res(R.string.ntf_c3_body_staff, listOf(code))
                        else Text.Res(R.string.ntf_c3_body_nocode_msg)
                    Copy(channel, withJob(copy, event.title, category), body, category = "status", action = Text.Res(R.string.ntf_act_open_job))
                } else Copy(
                    channel,
                    withJob(Text.Res(R.string.ntf_c3_title, listOf(name(event.techName))), event.title, category),
                    if (code != null) Text.Res(R.string.ntf_c3_body_msg, listOf(code)) else Text.Res(R.string.ntf_c3_body_nocode_msg),
                    category = "status",
                    action = Text.Res(R.string.ntf_act_open_job)
                )
            }
            "en_route" -> Copy(
                channel,
                withJob(Text.Res(R.string.ntf_c5_title, listOf(first(event.techName))), event.title, category),
                if (code != null) Text.Res(R.string.ntf_c3_body_msg, listOf(code)) else Text.Res(R.string.ntf_c3_body_nocode_msg),
                category = "status",
                action = Text.Res(R.string.ntf_act_track)
            )
            // Arrived: the booking code, spelled out, so it can be read aloud.
            "arrived" -> Copy(
                channel,
                withJob(Text.Res(R.string.ntf_c6_title, listOf(first(event.techName))), event.title, category),
                if (code != null) Text.Res(R.string.ntf_c6_body, listOf(spaced(code)))
                else Text.Res(R.string.ntf_c6_body_nocode),
                category = "status",
                action = Text.Res(R.string.ntf_act_its_him)
            )
            // Customer approval request; staff get none.
            "awaiting_approval" -> if (staff) null else Copy(
                channel,
                Text.Res(R.string.ntf_appr_title),
                event.title?.trim()?.takeIf { t -> t.isNotEmpty() }?.let { Text.Raw(it) }
                    ?: Text.Res(R.string.ntf_appr_body),
                category = "status",
                action = Text.Res(R.string.ntf_act_approve)
            )
            "cancelled" -> Copy(
                channel,
                Text.Res(R.string.ntf_job_cancelled, listOf(jobName(event.title, category))),
                Text.Res(R.string.ntf_job_cancelled_body),
                category = "status"
            )
            // Work done: the warranty day when known, and a prompt to rate.
            "work_done" -> Copy(
                channel,
                withJob(
                    if (event.warrantyUntil != null) Text.Res(R.string.ntf_c8_title, listOf(Text.Day(event.warrantyUntil)))
                    else Text.Res(R.string.ntf_c8_title_nodate),
                    event.title,
                    category
                ),
                Text.Res(R.string.ntf_c8_body),
                category = "status",
                action = Text.Res(R.string.ntf_act_rate)
            )
            else -> null
        }
    }

    /**
     * The on-going "happening right now" note, built from the same inputs as
     * the pushed notifications. Pro side shows open leads; the customer side
     * shows the job's progress, the waiting round, or a generic line.
     */
    fun ongoing(
        decision: WorkDecision,
        round: InviteRound?,
        job: Job?,
        leads: List<LeadView>,
        // Staff get no waiting-round note and no request summary.
        staff: Boolean = false,
        // Extra jobs to search for the round's owning job.
        jobs: Collection<Job> = emptyList()
    ): OngoingCopy {
        if (decision.side == Audience.Pro) return proOngoing(leads)

        // Cancelled out-ranks every other state.
        if (job?.status == "cancelled") return cancelledOngoing(job, decision.category)

        val summaryJob = if (staff) null else job

        // Live or finished work dominates open quoting.
        if (job != null && job.status != INVITING && (job.status in ActiveWork.LIVE_JOB ||
                job.status in ActiveWork.DONE_JOB)) {
            val c = jobOngoing(job, decision.category)
            return withSummary(c, summaryJob)
        }

        if (round != null && !staff) {
            // The round's owning job supplies the request summary.
            val owning = roundJob(round, listOfNotNull(job) + jobs)
            return withSummary(roundOngoing(round), owning)
        }

        // No round to show, but the job is still inviting — link to its offers.
        if (job != null && job.status == INVITING) {
            val c = OngoingCopy(
                jobName(job.title, job.category ?: decision.category),
                Text.Res(R.string.ntf_live_body),
                actionLink = DeepLink(route = "mt-offers", contextKind = "customer", roundId = job.inviteRoundId)
            )
            return withSummary(c.withRef(job.jobRef), summaryJob)
        }

        // Generic live request, named by category.
        return OngoingCopy(
            Text.Res(R.string.ntf_live_title, listOf(Text.Res(whatRes(decision.category)))),
            Text.Res(R.string.ntf_live_body)
        )
    }

    /** The post-cancellation card, linking to the job. */
    private fun cancelledOngoing(job: Job, category: String?): OngoingCopy {
        val c = OngoingCopy(
            Text.Res(R.string.ntf_job_cancelled, listOf(jobName(job.title, job.category ?: category))),
            Text.Res(R.string.ntf_job_cancelled_body),
            action = Text.Res(R.string.ntf_act_open_job),
            actionLink = DeepLink(route = JobStates.route(job.status), contextKind = "customer", jobId = job.id)
        )
        return c.withRef(job.jobRef)
    }

    /** The on-going note for a job in progress or done. */
    private fun jobOngoing(job: Job, category: String?): OngoingCopy {
        val tech = first(job.technician?.displayName)
        val name = jobName(job.title, job.category ?: category)
        val link = DeepLink(route = JobStates.route(job.status), contextKind = "customer", jobId = job.id)
        // A job-done follow-up phase takes over the note.
        val answerBody = when (job.jobDonePhase) {
            "return_accepted" -> R.string.jd_return_accepted
            "return_done" -> R.string.jd_what_wrong
            "return_proposed" -> R.string.jd_return_proposed
            "capture_help" -> R.string.jd_capture_help
            "concern" -> R.string.jd_concern_direct
            "checking" -> R.string.jd_checking
            "return_requested" -> R.string.jd_return_requested_direct
            else -> null
        }
        if (answerBody != null) {
            return OngoingCopy(
                Text.Res(R.string.jd_notice_title),
                Text.Res(answerBody),
                action = Text.Res(R.string.ntf_act_open_job),
                actionLink = DeepLink(route = "jb-done", contextKind = "customer", jobId = job.id)
            ).withRef(job.jobRef)
        }
        val copy = when (job.status) {
            "booked", "assigned" -> {
                val w = window(EventMapper.whenOf(job.window))
                OngoingCopy(
                    if (w.isNotEmpty()) Text.Res(R.string.ntf_live_booked, listOf(name, tech, w))
                    else Text.Res(R.string.ntf_live_booked_nowindow, listOf(name, tech)),
                    Text.Res(R.string.ntf_live_booked_body, listOf(name)),
                    action = Text.Res(R.string.ntf_act_open_job),
                    actionLink = link
                )
            }
            "en_route" -> OngoingCopy(
                Text.Res(R.string.ntf_live_en_route, listOf(name, tech)),
                Text.Res(R.string.ntf_live_body),
                action = Text.Res(R.string.ntf_act_track),
                actionLink = link
            )
            "arrived", "diagnosing", "in_progress" -> OngoingCopy(
                Text.Res(R.string.ntf_live_here, listOf(name, tech)),
                Text.Res(R.string.ntf_live_here_body),
                action = Text.Res(R.string.ntf_act_open_job),
                actionLink = link
            )
            "change_order_pending" -> OngoingCopy(
                Text.Res(R.string.ntf_live_co, listOf(name)),
                Text.Res(R.string.ntf_live_co_body, listOf(tech)),
                action = Text.Res(R.string.ntf_act_approve),
                actionLink = link
            )
            "work_done", "completed", "closed" -> OngoingCopy(
                Text.Res(R.string.ntf_live_done, listOf(name)),
                job.warrantyUntil?.let { Text.Res(R.string.ntf_live_done_body, listOf(Text.Day(it))) }
                    ?: Text.Res(R.string.ntf_live_body),
                action = Text.Res(R.string.ntf_act_rate),
                actionLink = link
            )
            else -> OngoingCopy(
                Text.Res(R.string.ntf_live_job, listOf(name)),
                Text.Res(R.string.ntf_live_body),
                action = Text.Res(R.string.ntf_act_open_job),
                actionLink = link
            )
        }
        return copy.withRef(job.jobRef)
    }

    /** The waiting-round note: live offers against invited, with names, price and deadline when known. */
    private fun roundOngoing(round: InviteRound): OngoingCopy {
        val live = round.offers.filter {
            (it.status ?: "") !in setOf("withdrawn", "expired", "declined", "rejected")
        }
        val invited = round.funnel?.invited
            ?: (live.size + (round.waiting ?: 0)).coerceAtLeast(live.size)
        val deadline = muscatTime(round.deadlineAt)
        // Up to two names, best-ranked first.
        val names = live.sortedBy { it.rank ?: Int.MAX_VALUE }
            .mapNotNull { offer ->
                (offer.technician?.displayName ?: offer.merchantName)?.trim()?.takeIf { it.isNotEmpty() }
            }
            .take(2)
        val link = DeepLink(route = "mt-offers", roundId = round.id)
        if (round.status == "closed" && live.isNotEmpty()) {
            return OngoingCopy(
                Text.Plural(R.plurals.ntf_live_offers, live.size, listOf(live.size, deadline.ifEmpty { "" })),
                Text.Raw(names.joinToString("")),
                action = Text.Res(R.string.ntf_act_compare, listOf(live.size)),
                actionLink = link
            )
        }
        val price = live.firstOrNull()?.priceBaisa
        val body = when {
            names.isNotEmpty() && price != null && deadline.isNotEmpty() ->
                Text.Res(R.string.ntf_live_waiting_names_price, listOf(names.joinToString(""), omr(price), deadline))
            names.isNotEmpty() && deadline.isNotEmpty() ->
                Text.Res(R.string.ntf_live_waiting_names, listOf(names.joinToString(""), deadline))
            deadline.isNotEmpty() -> Text.Res(R.string.ntf_live_waiting_body, listOf(deadline))
            else -> Text.Res(R.string.ntf_live_body)
        }
        val invitedShown = invited.coerceAtLeast(1)
        return OngoingCopy(
            Text.Res(R.string.ntf_live_waiting, listOf(live.size, invitedShown)),
            body,
            live.size to invitedShown,
            action = Text.Res(R.string.ntf_act_open_offers),
            actionLink = link
        )
    }

    /**
     * The job a round belongs to: the first candidate linked by invite-round
     * id, or whose id is the round's job id.
     */
    fun roundJob(round: InviteRound, candidates: Collection<Job>): Job? =
        candidates.firstOrNull {
            it.inviteRoundId == round.id || (round.jobId != null && it.id == round.jobId)
        }

    /** The job's trimmed brief, or null when absent or equal to its title. */
    private fun requestSummary(job: Job?): Text? {
        if (job == null) return null
        val brief = job.brief?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        if (brief.equals(job.title?.trim(), ignoreCase = true)) return null
        return Text.Raw(brief)
    }

    /** Puts the job's request summary in the note's summary slot, when there is one. */
    private fun withSummary(copy: OngoingCopy, job: Job?): OngoingCopy {
        val line = requestSummary(job) ?: return copy
        return copy.copy(summary = line)
    }

    /** The trimmed summary, or null when empty. */
    private fun summaryPart(summary: String?): Text? {
        val clean = summary?.trim()?.trimEnd(*charArrayOf())?.takeIf { it.isNotEmpty() } ?: return null
        return Text.Raw(clean)
    }

    /**
     * The expanded-notification text: the body, then the summary on its own
     * line. A missing summary leaves the body unchanged.
     */
    fun expandedText(body: String, summary: String?): String {
        val details = summary?.trim()?.takeIf { it.isNotEmpty() } ?: return body
        return if (body.isBlank()) details else "$body\n$details"
    }

    /** Pro on-going — one note that counts the open leads and details the
     *  one with the nearest response deadline. */
    private fun proOngoing(leads: List<LeadView>): OngoingCopy {
        val open = leads.filter { (it.status ?: "") in ActiveWork.OPEN_LEADS }
        val nearest = open.filter { it.respondBy != null }
            .minByOrNull { parseInstant(it.respondBy) ?: Long.MAX_VALUE }
            ?: open.firstOrNull()
        if (nearest == null) {
            return OngoingCopy(
                Text.Res(R.string.ntf_live_title_pro),
                Text.Res(R.string.ntf_live_body)
            )
        }
        val respbyMark = muscatTime(nearest.respondBy).ifEmpty { "" }
        val headline = Text.Plural(
            R.plurals.ntf_live_leads, open.size,
            listOf(open.size, respbyMark)
        )
        val pick = nearest
        // Title · summary · distance · fixed price · earnings; absent fields are omitted.
        val body = Text.Join(
            listOfNotNull(
                pick.title?.trim()?.takeIf { it.isNotEmpty() }?.let { Text.Raw(it) },
                summaryPart(pick.proSummary),
                km(pick.distanceKmRounded)?.takeIf { it.isNotEmpty() }?.let { Text.Res(R.string.ntf_p1_km, listOf(it)) },
                pick.priceBaisa?.let { Text.Res(R.string.ntf_p1_fixed, listOf(omr(it))) },
                pick.earningsBaisa?.let { Text.Res(R.string.ntf_p1_earn, listOf(omr(it))) },
            )
        )
        return OngoingCopy(
            headline,
            body,
            countdownTo = pick.respondBy,
            action = Text.Res(R.string.ntf_act_accept),
            actionLink = DeepLink(route = "pr-invite", invitationId = nearest.invitationId)
        ).withRef(pick.shownJobRef())
    }
}
