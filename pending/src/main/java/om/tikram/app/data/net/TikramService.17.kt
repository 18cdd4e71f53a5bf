package om.tikram.app.data.net

import om.tikram.app.data.cmf.cmfObject
import om.tikram.app.data.model.ChangeOrder
import om.tikram.app.data.model.ChangeOrderIn
import om.tikram.app.data.model.CompletionIn
import om.tikram.app.data.model.CompletionReport
import om.tikram.app.data.model.Evidence
import om.tikram.app.data.model.EvidenceIn
import om.tikram.app.data.model.HouseholdSummary
import om.tikram.app.data.model.Job
import om.tikram.app.data.model.JobCard
import om.tikram.app.data.model.ProEarnings
import om.tikram.app.data.model.ProToday

/**
 * Typed calls against the Tikram API, through TikramClient.
 */
class TikramService(private val client: TikramClient) {

    // ── Job changes, evidence and completion ──

    suspend fun raiseChangeOrder(jobId: String, body: ChangeOrderIn): ChangeOrder =
        ChangeOrder.fromCmf(
            client.post("pro/jobs/$jobId/change-orders", body.toCmf(), idempotencyKey = body.clientCoId).obj(),
        )

    /**
     * Unlike raiseChangeOrder, no idempotency key is passed. The response is read as a list, and
     * each object becomes one Evidence, so an empty list gives an empty result.
     */
    suspend fun attachEvidence(jobId: String, body: EvidenceIn): List<Evidence> =
        client.post("pro/jobs/$jobId/evidence", body.toCmf()).list().objects().map { Evidence.fromCmf(it) }

    /**
     * Like attachEvidence, this post carries no idempotency key. The response is read as a single
     * object.
     */
    suspend fun submitCompletion(jobId: String, body: CompletionIn): CompletionReport =
        CompletionReport.fromCmf(client.post("pro/jobs/$jobId/completion", body.toCmf()).obj())

    /** Finishes the diagnosis visit with the given outcome, keyed by clientEventId. Returns the updated job. */
    suspend fun finishDiagnosisVisit(jobId: String, outcome: String, clientEventId: String): Job =
        Job.fromCmf(
            client.post(
                "pro/jobs/$jobId/diagnosis-visit/finish",
                cmfObject {
                    // The same clientEventId goes both in the body and as the idempotency key, so
                    // a retried call with one id carries matching values in both places.
                    put("client_event_id", clientEventId)
                    put("outcome", outcome)
                },
                idempotencyKey = clientEventId,
            ).obj(),
        )

    // ── Earnings ──

    suspend fun earnings(month: String): Fetched<ProEarnings> =
        client.get("pro/earnings", mapOf("month" to month), cacheable = true).fetched { ProEarnings.fromCmf(it) }

    // ── Households ──

    suspend fun households(): List<HouseholdSummary> =
        client.get("households").list().objects().map { HouseholdSummary.fromCmf(it) }

    // ── Today ──

    suspend fun proToday(date: String? = null): Fetched<ProToday> =
        client.get("pro/today", mapOf("date" to date), cacheable = true).fetched { ProToday.fromCmf(it) }

    // ── Field job card ──

    suspend fun jobCardPolled(jobId: String): Fetched<JobCard> =
        client.get("pro/jobs/$jobId", cacheable = true).fetched { JobCard.fromCmf(it) }
}
