package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject

/**
 * One invite round for a job. A round ends in one of the [FINISHED]
 * statuses: awarded, expired or cancelled.
 *
 * A round that is [scheduled] hasn't gone out yet: [opensAt]/[sendAt] carry
 * its schedule window and are null otherwise.
 */
data class InviteRound(
    val id: String,
    val jobId: String?,
    val mode: String?,
    val status: String?,
    val funnel: Funnel?,
    val deadlineAt: String?,
    val minOffers: Int?,
    val band: Band?,
    val offers: List<Offer>,
    val waiting: Int?,
    /** The server's close countdown in seconds, when it sent one. */
    val closesInS: Long? = null,
    /** Local monotonic read time for [closesInS], when known. */
    val closesReceivedElapsedRealtimeMs: Long? = null,
    /** Display label for a scheduled round. */
    val scheduledLabel: String? = null,
    /** Note on why a scheduled round is waiting. */
    val scheduledNote: String? = null,
    /** Schedule window for the detail screen. */
    val opensAt: String? = null,
    val sendAt: String? = null,
    /** Present while the round is queued but no invite is going out. */
    val noInvite: NoInviteWait? = null,
) {
    /** True while the round waits at its deferred send. */
    val scheduled: Boolean get() = status == "scheduled"
    /** True when the round is over (offers were or weren't gathered). */
    val finished: Boolean get() = (status ?: "") in FINISHED

    /**
     * sameRound still compares every other field, offers included, so two polls that differ only
     * in the ticking countdown count as the same round, but any offer change does not.
     */
    companion object {
        /**
         * Matching is exact and case-sensitive. A null status is checked as an empty string, so a
         * round with no status never counts as finished.
         */
        val FINISHED = setOf("awarded", "expired", "cancelled")

        /** Compares two rounds while ignoring the close countdown and its read time. */
        fun sameRound(a: InviteRound, b: InviteRound): Boolean =
            a.copy(closesInS = null, closesReceivedElapsedRealtimeMs = null) ==
                b.copy(closesInS = null, closesReceivedElapsedRealtimeMs = null)

        /** Decode a CMF invite-round object. */
        fun fromCmf(o: CmfObject, receivedElapsedRealtimeMs: Long? = null): InviteRound {
            // A negative countdown is dropped.
            val closesInS = o.long("closes_in_s")?.takeIf { it >= 0L }
            // The read time is stored even when the countdown is absent or was dropped as
            // negative, so a non-null read time doesn't mean a countdown exists; check closesInS
            // first.
            return InviteRound(
                id = o.reqString("id"),
                jobId = o.string("job_id"),
                mode = o.string("mode"),
                status = o.string("status"),
                funnel = o.objOf("funnel") { Funnel.fromCmf(it) },
                deadlineAt = o.string("deadline_at"),
                minOffers = o.int("min_offers"),
                band = o.objOf("band") { Band.fromCmf(it) },
                offers = o.objects("offers") { Offer.fromCmf(it) },
                waiting = o.int("waiting"),
                closesInS = closesInS,
                closesReceivedElapsedRealtimeMs = receivedElapsedRealtimeMs,
                scheduledLabel = o.string("scheduled_label"),
                scheduledNote = o.string("scheduled_note"),
                opensAt = o.string("opens_at"),
                sendAt = o.string("send_at"),
                noInvite = o.objOf("no_invite") { NoInviteWait.fromCmf(it) },
            )
        }
    }
}
