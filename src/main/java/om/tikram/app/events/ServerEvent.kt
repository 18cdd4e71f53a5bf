package om.tikram.app.events

/**
 * Typed, exhaustive catalog of every server → client push event. Each variant names the
 * [audience] it is for, an optional [contextKey] tag, and a stable render [key].
 *
 * Every variant is pure-Kotlin (primitives + strings only — no Compose, no platform APIs).
 */
sealed class ServerEvent {

    /** The surface this event is for. */
    abstract val audience: Audience

    /**
     * The per-context push-dedup tag, or null when the event isn't context-scoped
     * (one-shot notices).
     */
    abstract val contextKey: String?

    /**
     * Whether this event carries money (a quote/total/payout). [MessageAdded] carries the
     * flag per message.
     */
    open val priceBearing: Boolean get() = false

    /** A lead invitation the technician/store is offered to bid on. */
    data class LeadInvited(
        val invitationId: String,
        val expiresAt: String?,
        val title: String? = null,
        val distanceKm: Double? = null,
        val priceBaisa: Long? = null,
        val earningsBaisa: Long? = null,
        /** The scheduled slot. */
        val window: When? = null,
        override val contextKey: String? = null,
        /** A short summary of the request. */
        val summary: String? = null,
    ) : ServerEvent() {
        /**
         * One render per invitation; a later delivery with a different `expiresAt` or price reuses
         * this key.
         */
        override val key: String get() = "lead:$invitationId"

        /** A lead is FOR the technician/store. */
        override val audience: Audience get() = Audience.Pro
    }

    /** A technician/store's bid was awarded. */
    data class Awarded(
        val jobId: String,
        val invitationId: String? = null,
        override val contextKey: String? = null,
    ) : ServerEvent() {
        /**
         * Keyed by `jobId`, not `invitationId`, so repeat awards for one job dedupe even when the
         * invitation id differs or is null.
         */
        override val key: String get() = "award:$jobId"

        /**
         * Awards go only to the technician/store surface.
         */
        override val audience: Audience get() = Audience.Pro
    }

    /** A chat message arrived on a job thread. */
    data class MessageAdded(
        val threadId: String?,
        val messageId: String,
        val kind: String?,
        val preview: String?,
        /** The per-thread message sequence. */
        val seq: Long = 0,
        val senderLabel: String? = null,
        val jobId: String? = null,
        /** Whether this message carries a price. */
        override val priceBearing: Boolean = false,
        override val contextKey: String? = null,
        /** The sender's kind ("customer" | "merchant"). */
        val senderKind: String? = null,
    ) : ServerEvent() {
        /**
         * Keyed by `messageId` alone; `threadId` and `seq` are not in the key, so a redelivery of
         * the same message id maps to one row even if those fields differ.
         */
        override val key: String get() = "msg:$messageId"

        /**
         * Always the customer surface, whatever `senderKind` says.
         */
        override val audience: Audience get() = Audience.Customer
    }

    /** A notice surfaced as customer-facing copy once a job is done. */
    data class JobDoneNotice(
        val jobId: String,
        val notice: String,
        val at: String? = null,
        override val contextKey: String? = null,
    ) : ServerEvent() {
        /**
         * The notice text and time are part of the key, so different notices for one job each
         * render. With a null `at`, the key ends in ":", so job "J1" with notice "rated" gives
         * "jobdone:J1:rated:", and repeats of that untimed notice dedupe.
         */
        override val key: String get() = "jobdone:$jobId:$notice:${at ?: ""}"

        /**
         * Job-done notices go only to the customer surface.
         */
        override val audience: Audience get() = Audience.Customer
    }

    /**
     * A job's lifecycle moved on a tracked request — scheduled → tech en route → arriving →
     * started → completed. Not price-bearing.
     */
    data class JobStatusChanged(
        val jobId: String,
        /**
         * A job lifecycle status (scheduled · en_route · arriving · started · done). Null when
         * the change carried no status hint.
         */
        val status: String?,
        /** The prior status the advance moved up FROM (null = first sighting). */
        val previous: String? = null,
        val techName: String? = null,
        val jobCode: String? = null,
        val title: String? = null,
        val window: When? = null,
        /** Warranty end, when known. */
        val warrantyUntil: String? = null,
        override val contextKey: String? = null,
    ) : ServerEvent() {
        /**
         * Keyed by the state just REACHED, not a counter, so two deliveries of the SAME
         * transition dedupe. A null status keys to this job with "?".
         */
        override val key: String get() = "job:$jobId:${status ?: "?"}"

        /**
         * Fixed to the customer surface for every lifecycle status.
         */
        override val audience: Audience get() = Audience.Customer
    }

    /** A customer offer arrived on a tracked request. */
    data class OfferArrived(
        val roundId: String?,
        val jobSpecId: String? = null,
        /** The offer just noted. Two of these arriving for ONE round must not collapse into a dup. */
        val offerId: String? = null,
        val offers: Int = 1,
        val fromName: String? = null,
        /** The merchant behind it. */
        val merchantName: String? = null,
        /** The scheduled slot. */
        val window: When? = null,
        val totalBaisa: Long? = null,
        /** True for the recommended offer. */
        val recommended: Boolean = false,
        override val contextKey: String? = null,
    ) : ServerEvent() {
        /**
         * Always price-bearing, even when `totalBaisa` is null.
         */
        override val priceBearing: Boolean get() = true

        /** Per offer, not per round — a second provider mid-round must notify. */
        override val key: String
            get() = "offer:${roundId ?: jobSpecId ?: "-"}:${offerId ?: offers.toString()}"

        /**
         * Offers go only to the customer surface.
         */
        override val audience: Audience get() = Audience.Customer
    }

    /**
     * A change order needs the customer's approval — extra repair work with money behind it.
     * Price-bearing.
     */
    data class ChangeOrderNeedsApproval(
        val jobId: String,
        val coId: String,
        /** The technician this estimate came from. */
        val techName: String? = null,
        /** A one-line summary of what was found. */
        val finding: String? = null,
        /** The additional charge, in baisa. */
        val amountBaisa: Long? = null,
        /** The job's running estimate once approved, in baisa. */
        val newTotalBaisa: Long? = null,
        override val contextKey: String? = null,
    ) : ServerEvent() {
        /**
         * Always price-bearing, even when both amounts are null.
         */
        override val priceBearing: Boolean get() = true

        /** One approval per change order — two resends for the SAME finding must dedupe. */
        override val key: String get() = "co:$coId"

        /**
         * Change-order approvals go only to the customer surface.
         */
        override val audience: Audience get() = Audience.Customer
    }

    /**
     * A payment landed on the receiving party's ledger. [audience] = the receiving party.
     * Price-bearing.
     */
    data class PayoutReleased(
        override val audience: Audience,
        val jobId: String? = null,
        val paymentIntentId: String? = null,
        val jobCode: String? = null,
        val merchantName: String? = null,
        /** Integer baisa — no float on money. */
        val amountBaisa: Long? = null,
        override val contextKey: String? = null,
    ) : ServerEvent() {
        /**
         * Always price-bearing, even when `amountBaisa` is null.
         */
        override val priceBearing: Boolean get() = true

        /** Per payment, with the audience — two parties' deliveries stay distinct. */
        override val key: String
            get() = "paid:${audience.name}:${paymentIntentId ?: jobId ?: jobCode ?: "-"}"
    }

    /** An event type this client doesn't recognise. */
    data class Unknown(
        val type: String,
        val seq: Long = 0L,
        override val audience: Audience = Audience.Customer,
        override val contextKey: String? = null,
    ) : ServerEvent() {
        /**
         * `seq` defaults to 0, so two unrecognised events of the same type sent without a seq
         * share "unknown:<type>:0" and collapse into one render.
         */
        override val key: String get() = "unknown:$type:$seq"
    }

    /**
     * Idempotent-render identity: the thing the user SEES (a message row, a job update),
     * not a per-delivery counter.
     */
    abstract val key: String
}
