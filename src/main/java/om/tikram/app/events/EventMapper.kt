package om.tikram.app.events

import om.tikram.app.data.cmf.CmfObject
import om.tikram.app.data.model.ChangeOrder
import om.tikram.app.data.model.EarningsItem
import om.tikram.app.data.model.InviteRound
import om.tikram.app.data.model.Job
import om.tikram.app.data.model.LeadView
import om.tikram.app.data.model.Message
import om.tikram.app.data.model.Offer
import om.tikram.app.data.model.PaymentIntent
import om.tikram.app.data.model.ProEarnings
import om.tikram.app.data.model.Window

/**
 * Pure mappers: REST snapshots → [ServerEvent], and push payloads → [ServerEvent].
 * No I/O, no state; this file only answers "what changed between those two
 * snapshots?".
 *
 * Every "changed" branch takes the previous snapshot as an explicit argument
 * and emits nothing when there isn't one.
 */
object EventMapper {

    // ---------------------------------------------------------------------
    // Shared formatting helpers.
    // ---------------------------------------------------------------------

    /** Longest preview text, ellipsis included. */
    const val PREVIEW_MAX = 120

    /**
     * A missing window gives a null When rather than an empty one.
     */
    fun whenOf(window: Window?): When? =
        window?.let { When(startAt = it.startAt, endAt = it.endAt, label = it.label) }

    /** Offers that are no longer worth showing in "new offers just arrived". */
    val DEAD_OFFERS = setOf("withdrawn", "expired", "declined", "rejected")

    // ---------------------------------------------------------------------
    // Chat.
    // ---------------------------------------------------------------------

    /**
     * Maps messages to [ServerEvent.MessageAdded] events in `seq` order,
     * keeping only those from someone other than the customer.
     */
    fun messages(
        threadId: String?,
        items: List<Message>,
        contextKey: String?,
    ): List<ServerEvent> {
        // Sorting happens before the filter. sortedBy is stable, so messages with equal seq keep
        // their input order.
        return items
            .sortedBy { it.seq }
            .filter { fromSomeoneElse(it) }
            .map { m ->
                ServerEvent.MessageAdded(
                    threadId = threadId,
                    messageId = m.id,
                    kind = m.kind,
                    preview = preview(m),
                    seq = m.seq,
                    senderLabel = m.senderLabel,
                    jobId = m.jobId,
                    priceBearing = (m.priceBearing == true),
                    contextKey = contextKey,
                    senderKind = m.senderKind,
                )
            }
    }

    /** True when this message is from the other side of the conversation, not the customer. */
    fun fromSomeoneElse(m: Message): Boolean =
        m.direction != "inbound" && m.direction != "internal" && m.senderKind != "customer"

    /**
     * First non-blank line of the text (or of the translation when there is no
     * text), capped at [PREVIEW_MAX] characters. No text at all gives null.
     */
    fun preview(m: Message): String? {
        // Translation is used only when text is null. Text that is present but blank gives null
        // here and never falls back to the translation.
        val raw = m.text ?: m.translation ?: return null
        val firstLine = raw.trim().lineSequence().firstOrNull { it.isNotBlank() }?.trim() ?: return null
        // The cap counts the ellipsis: a 200-character line keeps its first 119 characters, minus
        // trailing spaces, plus "…", so at most 120. A line of exactly 120 passes through
        // untouched.
        return if (firstLine.length <= PREVIEW_MAX) firstLine else firstLine.take(PREVIEW_MAX - 1).trimEnd() + "…"
    }

    // ---------------------------------------------------------------------
    // Marketplace — invitation round (snapshot-diff path).
    // ---------------------------------------------------------------------

    /**
     * Only offers that are new since [previous] and still live qualify; the
     * best-ranked of them becomes a single [ServerEvent.OfferArrived].
     */
    fun round(previous: InviteRound?, current: InviteRound, contextKey: String?): List<ServerEvent> {
        // The first snapshot only seeds the cache. With nothing to compare, even live offers
        // produce no event.
        if (previous == null) return emptyList()
        val seen = previous.offers.map { it.id }.toSet()
        // A null status becomes "", which is not in DEAD_OFFERS, so offers without a status count
        // as live.
        val arrived = current.offers.filter { it.id !in seen && (it.status ?: "") !in DEAD_OFFERS }
        if (arrived.isEmpty()) return emptyList()

        // Lowest rank wins; unranked offers sort last.
        val top = arrived.minByOrNull { it.rank ?: Int.MAX_VALUE } ?: arrived.first()
        // The count covers every live offer in the current round, including ones already seen, not
        // just the newly arrived ones.
        val liveOffers = current.offers.count { (it.status ?: "") !in DEAD_OFFERS }
        return listOf(
            ServerEvent.OfferArrived(
                roundId = current.id,
                offerId = top.id,
                offers = liveOffers,
                fromName = top.technician?.displayName ?: top.merchantName,
                merchantName = top.merchantName,
                window = whenOf(top.earliestWindow),
                totalBaisa = top.totalBaisa ?: top.priceBaisa,
                recommended = (top.rank == 1),
                contextKey = contextKey,
            ),
        )
    }

    // ---------------------------------------------------------------------
    // Marketplace — job (status / done-notice / change-order).
    // ---------------------------------------------------------------------

    /**
     * Every "changed" branch here needs a cached [previous] to compare against —
     * with none there's nothing justified to surface, so this returns empty
     * rather than fake an "it changed" signal out of absent state.
     */
    fun job(previous: Job?, current: Job, contextKey: String?): List<ServerEvent> {
        if (previous == null) return emptyList()
        val out = mutableListOf<ServerEvent>()

        // A status that changes to null does not fire.
        if (previous.status != current.status && current.status != null) {
            out += ServerEvent.JobStatusChanged(
                jobId = current.id,
                status = current.status,
                previous = previous.status,
                techName = current.technician?.displayName,
                jobCode = current.code,
                title = current.title,
                window = whenOf(current.window),
                warrantyUntil = current.warrantyUntil,
                contextKey = contextKey,
            )
        }

        // job_done_notice — emitted alongside status when both land in the
        // same response, but only on a genuinely new value, so a repaint with
        // the same notice doesn't re-fire.
        if (current.jobDoneNotice != null &&
            (current.jobDoneNotice != previous.jobDoneNotice || current.jobDoneNoticeAt != previous.jobDoneNoticeAt)
        ) {
            // This fires when the notice text or its time changes. A notice cleared to null does
            // not fire.
            out += ServerEvent.JobDoneNotice(
                jobId = current.id,
                notice = current.jobDoneNotice,
                at = current.jobDoneNoticeAt,
                contextKey = contextKey,
            )
        }

        // When both changed, the status event comes before the done notice.
        return out
    }

    /**
     * Emits a [ServerEvent.ChangeOrderNeedsApproval] for each order awaiting
     * the customer that isn't in [seen].
     */
    fun changeOrders(
        jobId: String,
        orders: List<ChangeOrder>,
        seen: Set<String>,
        techName: String?,
        contextKey: String?,
    ): List<ServerEvent> =
        orders.filter { it.awaitingCustomer && it.id !in seen }.map { co ->
            ServerEvent.ChangeOrderNeedsApproval(
                jobId = co.jobId ?: jobId,
                coId = co.id,
                techName = techName,
                finding = co.findingTitle?.takeIf { it.isNotBlank() } ?: co.lines.firstOrNull()?.label,
                amountBaisa = co.amountBaisa,
                newTotalBaisa = co.newJobTotalBaisa,
                contextKey = contextKey,
            )
        }

    // ---------------------------------------------------------------------
    // Payments — intent transition → released.
    // ---------------------------------------------------------------------

    /**
     * Needs a cached intent to observe the transition — same as
     * [job]; nothing reachable from a single snapshot reliably distinguishes
     * "became released" from "was always released".
     */
    fun payment(
        previous: PaymentIntent?,
        current: PaymentIntent,
        job: Job?,
        contextKey: String?,
    ): List<ServerEvent> {
        // Only a step from a non-released status to "released" fires. An intent that stays
        // released, or moves away from it, gives nothing. The amount falls back to the authorised
        // sum when nothing is captured.
        if (previous == null || previous.status == "released" || current.status != "released") return emptyList()
        return listOf(
            ServerEvent.PayoutReleased(
                audience = Audience.Customer,
                jobId = job?.id,
                paymentIntentId = current.id,
                jobCode = job?.code,
                merchantName = job?.merchantName,
                amountBaisa = current.capturedBaisa ?: current.authorisedBaisa,
                contextKey = contextKey,
            ),
        )
    }

    // ---------------------------------------------------------------------
    // Pro — lead feed invitations & awards (snapshot diff).
    // ---------------------------------------------------------------------

    /**
     * Same guard as [round]: without a cached feed to diff against, nothing
     * fires.
     */
    fun leads(previous: List<LeadView>?, current: List<LeadView>, contextKey: String?): List<ServerEvent> {
        if (previous == null) return emptyList()
        // If two leads share an invitation id, the last one in the previous list wins.
        val byInvite = previous.associateBy { it.invitationId }
        val out = mutableListOf<ServerEvent>()

        for (lead in current) {
            val before = byInvite[lead.invitationId]

            // A null status maps to "", which is not pending, so a new lead without a status is
            // skipped.
            if (before == null && (lead.status ?: "") in PENDING_LEADS) {
                out += ServerEvent.LeadInvited(
                    invitationId = lead.invitationId,
                    expiresAt = lead.respondBy,
                    title = lead.title,
                    distanceKm = lead.distanceKmRounded,
                    priceBaisa = lead.priceBaisa,
                    earningsBaisa = lead.earningsBaisa,
                    window = whenOf(lead.windows.firstOrNull()),
                    contextKey = contextKey,
                    summary = lead.proSummary,
                )
            }

            // Newly revealed lead with a job attached: the pro was awarded it.
            val jobId = lead.jobId
            // This also fires for a lead absent from the previous feed, since a null before-status
            // differs from "revealed". A lead cannot be both pending and revealed, so each lead
            // gives at most one of the two events.
            if ((lead.status ?: "") == "revealed" && jobId != null && before?.status != "revealed") {
                out += ServerEvent.Awarded(jobId = jobId, invitationId = lead.invitationId, contextKey = contextKey)
            }
        }
        return out
    }

    val PENDING_LEADS = setOf("shortlisted", "invited", "viewed", "asked")

    // ---------------------------------------------------------------------
    // Pro — earnings ledger status flip (→ released).
    // ---------------------------------------------------------------------

    /** Emits a payout for each earnings item that became released since [previous]. */
    fun earnings(previous: ProEarnings?, current: ProEarnings, contextKey: String?): List<ServerEvent> {
        // As with the other diffs, the first ledger seen emits nothing, even for items that are
        // already released.
        if (previous == null) return emptyList()
        // Keys that collide, such as two job-less items with the same title and gross, collapse to
        // the last one. The earlier item is then compared against the wrong status.
        val beforeById = previous.items.associateBy { earningsKey(it) }
        return current.items.mapNotNull { it ->
            val key = earningsKey(it)
            // An item missing from the previous ledger that is already released also fires,
            // because the lookup gives null and null is not "released".
            if (it.status == "released" && beforeById[key]?.status != "released") {
                ServerEvent.PayoutReleased(
                    audience = Audience.Pro,
                    jobId = it.jobId,
                    amountBaisa = it.netBaisa,
                    contextKey = contextKey,
                )
            } else {
                null
            }
        }
    }

    /** Items without a job id are matched by title and gross amount. */
    private fun earningsKey(item: EarningsItem): String =
        item.jobId ?: item.title + "|" + item.grossBaisa

    // ---------------------------------------------------------------------
    // PUSH — live events keyed by their `key`.
    // ---------------------------------------------------------------------

    // Push `key` values handled by [push].
    const val PUSH_MESSAGE_ADDED = "conversations.message_added"
    const val PUSH_INVITATION_ARRIVED = "marketplace_pro.invitation_arrived"
    const val PUSH_JOB_ASSIGNED = "marketplace_pro.job_assigned"
    const val PUSH_OFFER_ARRIVED = "marketplace_customer.offer_arrived"
    const val PUSH_CHANGE_ORDER_ARRIVED = "marketplace_customer.change_order_arrived"
    const val PUSH_PAYMENT_UPDATED = "payments.payment_updated"
    const val PUSH_PAYOUT_SENT = "payments.payout_sent"
    const val PUSH_JOB_CHANGED = "marketplace_customer.job_changed"

    /**
     * Wire-key → signal. Unknown keys and payloads missing the ids an event
     * needs become [ServerEvent.Unknown]; a message payload that can't be
     * parsed also becomes [ServerEvent.Unknown].
     */
    fun push(key: String, seq: Long, body: CmfObject, threadId: String?): ServerEvent? = when (key) {
        PUSH_INVITATION_ARRIVED -> {
            val inviteId = body.string("invitation_id")
            if (inviteId != null) {
                ServerEvent.LeadInvited(
                    invitationId = inviteId,
                    expiresAt = body.string("respond_by"),
                    title = body.string("title"),
                    priceBaisa = body.long("price_baisa"),
                    earningsBaisa = body.long("earnings_baisa"),
                    summary = body.string("pro_summary"),
                )
            } else ServerEvent.Unknown(type = key, seq = seq, audience = Audience.Pro)
        }

        // This always yields an event, even when job_id is missing. It never falls back to
        // Unknown.
        PUSH_PAYOUT_SENT -> ServerEvent.PayoutReleased(
            audience = Audience.Pro,
            jobId = body.string("job_id"),
        )

        PUSH_JOB_ASSIGNED -> {
            val assignedJobId = body.string("job_id")
            if (assignedJobId != null) {
                ServerEvent.Awarded(jobId = assignedJobId)
            } else ServerEvent.Unknown(type = key, seq = seq, audience = Audience.Pro)
        }

        PUSH_MESSAGE_ADDED -> {
            // The payload itself is the message.
            val msg = runCatching { Message.fromCmf(body) }.getOrNull()
            if (msg == null) {
                ServerEvent.Unknown(type = key, seq = seq)
            } else {
                // A message from the customer, or one that is inbound or internal, is filtered
                // out, so this branch returns null rather than Unknown. It is the only branch of
                // push that can return null.
                messages(threadId = threadId, items = listOf(msg), contextKey = null).firstOrNull()
            }
        }

        // This always yields an event, even when the round id or offer id is absent. An unranked
        // offer is not marked as top.
        PUSH_OFFER_ARRIVED -> ServerEvent.OfferArrived(
            roundId = body.string("invite_round_id"),
            offerId = body.string("id"),
            fromName = body.obj("technician")?.string("display_name") ?: body.string("merchant_name"),
            merchantName = body.string("merchant_name"),
            totalBaisa = body.long("total_baisa"),
            recommended = (body.int("rank") == 1),
        )

        PUSH_CHANGE_ORDER_ARRIVED -> {
            val id = body.string("id")
            val jobId = body.string("job_id")
            if (id != null && jobId != null) {
                ServerEvent.ChangeOrderNeedsApproval(
                    jobId = jobId,
                    coId = id,
                    amountBaisa = body.long("amount_baisa"),
                    newTotalBaisa = body.long("new_job_total_baisa"),
                )
            } else ServerEvent.Unknown(type = key, seq = seq)
        }

        PUSH_PAYMENT_UPDATED -> {
            val piId = body.string("id")
            // A payment update whose status is anything other than "released" becomes Unknown, not
            // a payment event.
            if (piId != null && body.string("status") == "released") {
                ServerEvent.PayoutReleased(
                    audience = Audience.Customer,
                    paymentIntentId = piId,
                    amountBaisa = body.long("captured_baisa"),
                )
            } else ServerEvent.Unknown(type = key, seq = seq)
        }

        // A done notice in the payload takes precedence over a status change;
        // the push's seq stands in when no notice time is sent.
        PUSH_JOB_CHANGED -> {
            val id = body.string("id")
            if (id != null) {
                val notice = body.string("job_done_notice")
                // When a notice is present, the status fields in the same payload are not read.
                if (notice != null) {
                    ServerEvent.JobDoneNotice(
                        jobId = id,
                        notice = notice,
                        at = body.string("job_done_notice_at") ?: seq.toString(),
                    )
                } else {
                    ServerEvent.JobStatusChanged(
                        jobId = id,
                        status = body.string("status"),
                        techName = body.obj("technician")?.string("display_name"),
                        jobCode = body.string("code"),
                        title = body.string("title"),
                    )
                }
            } else ServerEvent.Unknown(type = key, seq = seq)
        }

        else -> ServerEvent.Unknown(type = key, seq = seq)
    }
}
