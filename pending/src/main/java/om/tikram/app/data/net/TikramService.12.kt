package om.tikram.app.data.net

import om.tikram.app.data.cmf.cmfObject
import om.tikram.app.data.model.AmountDue
import om.tikram.app.data.model.ApprovalDecisionIn
import om.tikram.app.data.model.ChangeOrder
import om.tikram.app.data.model.ChangeOrderDecisionIn
import om.tikram.app.data.model.CompletionReport
import om.tikram.app.data.model.ConfirmIn
import om.tikram.app.data.model.Job
import om.tikram.app.data.model.PaymentIntent
import om.tikram.app.data.model.Rating
import om.tikram.app.data.model.RatingsIn

/**
 * Each method maps one endpoint, with ids put into the path as given.
 */
class TikramService(private val client: TikramClient) {

    // ── bids / jobs / disputes / payments ──────────────────────────────────────
    suspend fun declineChangeOrder(id: String, body: ChangeOrderDecisionIn): ChangeOrder =
        ChangeOrder.fromCmf(client.post("change-orders/$id/decline", body.toCmf(), body.clientDecisionId).obj())

    suspend fun amountDue(jobId: String): AmountDue =
        AmountDue.fromCmf(client.get("jobs/$jobId/amount-due").obj())

    suspend fun completion(jobId: String): CompletionReport =
        CompletionReport.fromCmf(client.get("jobs/$jobId/completion").obj())

    suspend fun confirm(jobId: String, body: ConfirmIn): Job =
        Job.fromCmf(client.post("jobs/$jobId/confirm", body.toCmf()).obj())

    /**
     * Sends an empty object rather than no body, so the request carries no caller data.
     */
    suspend fun acceptReturn(jobId: String): Job =
        Job.fromCmf(client.post("jobs/$jobId/return/accept", cmfObject { }).obj())

    /**
     * choice goes out as given under the "choice" key and is not checked here.
     */
    suspend fun chooseJobDoneResolution(jobId: String, choice: String): Job =
        Job.fromCmf(client.post("jobs/$jobId/job-done-resolution", cmfObject { put("choice", choice) }).obj())

    /**
     * id goes into a jobs/ path, so it is a job id.
     */
    suspend fun decideApproval(id: String, body: ApprovalDecisionIn): Job =
        Job.fromCmf(client.post("jobs/$id/approval", body.toCmf()).obj())

    /**
     * Only this call asks for a conditional fetch, so the result comes back wrapped in Fetched,
     * and PaymentIntent decoding is handed to fetched as a lambda.
     */
    suspend fun paymentIntent(id: String): Fetched<PaymentIntent> =
        fetched(client.get("payment-intents/$id", conditional = true)) { PaymentIntent.fromCmf(it) }

    // ── ratings ────────────────────────────────────────────────────────────────
    suspend fun rate(jobId: String, body: RatingsIn): List<Rating> =
        client.post("jobs/$jobId/ratings", body.toCmf()).list().objects().map { Rating.fromCmf(it) }

}
