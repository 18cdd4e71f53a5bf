package om.tikram.app.data.repo

import om.tikram.app.data.model.RepeatOffer
import om.tikram.app.data.model.RepeatPage

/** Proposal / offer lifecycle of the repeat contract: the proposal channel
 *  (vendor proposes, customer accepts) and the direct-offer channel (customer
 *  accepts or dismisses). Every member has a neutral default, so an
 *  implementation without the channel answers with an empty page or null. */
interface RepeatRepository {
    /** Opens a direct repeat offer for a home and category. Null when nothing
     *  was opened. */
    suspend fun openDirectRepeat(
        homeId: String,
        category: String,
        problemPath: String,
        dueOn: String?,
    ): RepeatOffer? = null

    /** Offers addressed to the caller. No channel means an empty page. */
    suspend fun repeatOffers(): RepeatPage = RepeatPage(emptyList())

    /** Dismisses a direct offer. Null when nothing was dismissed. */
    suspend fun declineDirect(offerId: String): RepeatOffer? = null

    /** Accepts a direct offer. Null when nothing was accepted. */
    suspend fun acceptDirect(offerId: String): RepeatOffer? = null

    /** Repeat offers addressed to the caller as a pro. No channel means an
     *  empty page. */
    suspend fun proRepeatOffers(): RepeatPage = RepeatPage(emptyList())

    /** The vendor proposes the next visit on one of their own jobs, due on
     *  [dueOn]. Null when the proposal is refused. */
    suspend fun proposeRepeat(jobId: String, dueOn: String): RepeatOffer? = null

    /** Accepts a proposal. Null when it is refused. */
    suspend fun acceptProposal(offerId: String): RepeatOffer? = null

    /** The repeat emit-point: one named method in place of an inline dispatch
     *  in every job-lifecycle caller. Returns the outcome; the default
     *  implementation does nothing and answers "ignored". */
    suspend fun repeatSignal(
        kind: String,
        jobId: String,
        homeId: String?,
        category: String?,
        dueOn: String?,
    ): String = "ignored"
}
