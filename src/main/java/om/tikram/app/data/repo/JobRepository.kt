/*
 * Declares the job operations a buyer's client needs, from watching a job to paying, cancelling
 * and rating it. Job, tracking, change orders and payment intents are read as Flows of Remote
 * values; the other calls are one-shot suspend functions. Methods with a body throw notSupported
 * with a path-like label, so an implementation only has to override the calls it backs and gets an
 * exception, not a compile error, for the rest.
 */
package om.tikram.app.data.repo

import kotlinx.coroutines.flow.Flow
import om.tikram.app.data.model.AmountDue
import om.tikram.app.data.model.ArrivalVerification
import om.tikram.app.data.model.CancelJobIn
import om.tikram.app.data.model.CancellationQuote
import om.tikram.app.data.model.ChangeOrder
import om.tikram.app.data.model.CompletionReport
import om.tikram.app.data.model.ConcernAck
import om.tikram.app.data.model.ConcernIn
import om.tikram.app.data.model.ConfirmIn
import om.tikram.app.data.model.InviteRound
import om.tikram.app.data.model.Job
import om.tikram.app.data.model.JobNote
import om.tikram.app.data.model.Media
import om.tikram.app.data.model.PaymentIntent
import om.tikram.app.data.model.Rating
import om.tikram.app.data.model.TimelineEntry
import om.tikram.app.data.model.Tip
import om.tikram.app.data.model.Tracking

/** The job lifecycle + tracking + answer/change-order/pay/cancel/rate actions. */
interface JobRepository {
    /**
     * job streams the job over time, while jobNow is a single read that returns null when it
     * yields no job.
     */
    fun job(id: String): Flow<Remote<Job>>
    suspend fun jobNow(id: String): Job?
    fun tracking(jobId: String): Flow<Remote<Tracking>>
    fun changeOrders(jobId: String): Flow<Remote<List<ChangeOrder>>>
    fun paymentIntent(id: String): Flow<Remote<PaymentIntent>>

    suspend fun answerJob(jobId: String, answer: ConfirmIn): Job
    /**
     * Approve and decline take the whole ChangeOrder, not an id, and return the resulting
     * ChangeOrder; decline's reason may be null.
     */
    suspend fun approveChangeOrder(changeOrder: ChangeOrder): ChangeOrder
    suspend fun declineChangeOrder(changeOrder: ChangeOrder, reason: String? = null): ChangeOrder
    /**
     * Unless overridden, both cancellation calls throw instead of reaching any backend.
     */
    suspend fun cancelJob(jobId: String, body: CancelJobIn): Job { throw notSupported("jobs/$jobId/cancel") }
    suspend fun cancellationQuote(jobId: String): CancellationQuote { throw notSupported("jobs/$jobId/cancellation-quote") }
    suspend fun acceptReturn(jobId: String): Job
    suspend fun anotherPro(jobId: String): InviteRound
    suspend fun chooseJobDoneResolution(jobId: String, choice: String): Job

    /* Job notes (chat). */
    suspend fun notes(jobId: String): List<JobNote> { throw notSupported("jobs/$jobId/notes") }
    /**
     * The clientMessageId default is evaluated on every call that omits it, so a retry that should
     * reuse one id must pass it explicitly; the same holds for clientTipId in tip.
     */
    suspend fun postNote(
        jobId: String, kind: String, text: String?, mediaId: String?,
        clientMessageId: String = newId(),
    ): JobNote { throw notSupported("jobs/$jobId/notes") }
    /* Voice notes: upload the recorded audio as media. */
    suspend fun uploadNoteAudio(jobId: String, bytes: ByteArray, mime: String = "audio/mp4"): Media { throw notSupported("media/uploads") }
    /* Fetch a voice note's audio. */
    suspend fun noteAudio(jobId: String, note: JobNote): ByteArray { throw notSupported("jobs/$jobId/notes") }

    /* Completion report and confirming the works. */
    suspend fun completion(jobId: String): CompletionReport
    suspend fun confirmWorks(jobId: String): Job
    /* Tip after the job; amount in baisa. */
    suspend fun tip(jobId: String, amountBaisa: Long, clientTipId: String = newId()): Tip
    suspend fun amountDue(jobId: String): AmountDue

    /* Arrival verification: whether it is the expected pro. */
    suspend fun verifyArrival(jobId: String, itsHim: Boolean): ArrivalVerification
    /* Report a concern. */
    suspend fun reportConcern(body: ConcernIn): ConcernAck
    /* The job's timeline. */
    suspend fun timeline(id: String): List<TimelineEntry>
    /* Approve or reject the pending approval. */
    suspend fun decideApproval(jobId: String, approve: Boolean): Job
    /**
     * Only jobId, technicianStars and resultThumbsUp are required; tags default to an empty list
     * and both notes to null.
     */
    suspend fun rate(
        jobId: String, technicianStars: Int, resultThumbsUp: Boolean,
        tags: List<String> = emptyList(), privateNote: String? = null, publicReview: String? = null,
    ): List<Rating>
}
