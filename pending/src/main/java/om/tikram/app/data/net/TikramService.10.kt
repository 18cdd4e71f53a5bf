package om.tikram.app.data.net

import om.tikram.app.data.model.Award
import om.tikram.app.data.model.AwardIn
import om.tikram.app.data.model.CancellationQuote
import om.tikram.app.data.model.InviteRound
import om.tikram.app.data.model.Job
import om.tikram.app.data.model.KashifBookingIn
import om.tikram.app.data.model.PaymentMethod
import om.tikram.app.data.model.PaymentMethodIn
import om.tikram.app.data.model.PspAction
import om.tikram.app.data.model.ReviewPage

/**
 * Each method maps one endpoint to one client call. The POST methods pass a caller-supplied key as
 * the third argument for idempotency.
 */
class TikramService(private val client: TikramClient) {

    /** The invite rounds of a job, stamped with the reply's receive time. */
    suspend fun jobInviteRounds(jobId: String): List<InviteRound> =
        client.get("jobs/$jobId/invite-rounds").let { r -> r.list().objects().map { InviteRound.fromCmf(it, r.receivedElapsedRealtimeMs) } }

    // ---- Payments -------------------------------------------------------
    suspend fun paymentMethods(): List<PaymentMethod> =
        client.get("me/payment-methods").list().objects().map(PaymentMethod::fromCmf)

    // ---- Reviews --------------------------------------------------------
    suspend fun technicianReviews(
        id: String, cursor: String?, limit: Int, category: String?,
    ): ReviewPage {
        // Limits outside 1..50 throw IllegalArgumentException before any request is sent, so a bad
        // page size fails locally rather than at the server.
        require(limit in 1..50)
        val q = mapOf<String, Any?>("cursor" to cursor, "limit" to limit)
        return ReviewPage.fromCmf(client.get("technicians/$id/reviews", q).obj())
    }

    /** Create the setup intent for a new payment method. */
    suspend fun setupPaymentMethod(idempotencyKey: String): PspAction =
        PspAction.fromCmf(client.post("me/payment-methods/setup", null, idempotencyKey).obj())
    /** Persist a payment method. */
    suspend fun savePaymentMethod(body: PaymentMethodIn, idempotencyKey: String): PaymentMethod =
        PaymentMethod.fromCmf(client.post("me/payment-methods", body.toCmf(), idempotencyKey).obj())

    /**
     * Award an Offer. Idempotent: `body.clientAwardId` is the idempotency key.
     */
    suspend fun award(offerId: String, body: AwardIn): Award =
        Award.fromCmf(client.post("offers/$offerId/award", body.toCmf(), body.clientAwardId).obj())

    // ---- Kashif booking -------------------------------------------------
    /** Book a Kashif job for a job spec; `body.clientBookingId` is the idempotency key. */
    suspend fun bookKashif(jobSpecId: String, body: KashifBookingIn): Award =
        Award.fromCmf(client.post("job-specs/$jobSpecId/kashif-bookings", body.toCmf(), body.clientBookingId).obj())

    /**
     * Unlike the other calls here, this request is marked authed, and its reply is wrapped in
     * Fetched instead of being returned as a bare Job.
     */
    suspend fun job(id: String): Fetched<Job> =
        client.get("jobs/$id", authed = true).fetched(Job::fromCmf)

    // ---- Cancellation ---------------------------------------------------
    suspend fun cancellationQuote(id: String): CancellationQuote =
        CancellationQuote.fromCmf(client.get("jobs/$id/cancellation-quote").obj())
}
