package om.tikram.app.data.net

import om.tikram.app.data.cmf.cmfObject
import om.tikram.app.data.model.DirectPaySettings
import om.tikram.app.data.model.JobCard
import om.tikram.app.data.model.LeadView
import om.tikram.app.data.model.Offer
import om.tikram.app.data.model.OfferIn
import om.tikram.app.data.model.Page
import om.tikram.app.data.model.RejectInvitationIn
import om.tikram.app.data.model.RejectedInvitation

// Calls the pro API for direct pay, invitations, offers, job cards and returns,
// mapping each reply into a model object.
class TikramService(private val client: TikramClient) {

    suspend fun saveDirectPay(settings: DirectPaySettings): DirectPaySettings =
        client.put("pro/direct-pay", settings.toCmf()).obj().let(DirectPaySettings::fromCmf)

    suspend fun invitations(): Fetched<Page<LeadView>> {
        val r = client.get("pro/invitations", live = true)
        // Every lead on the page is built with the same elapsed-realtime receive time, taken from
        // this one reply.
        return fetched(r) { o -> Page.fromCmf(o) { LeadView.fromCmf(it, r.receivedElapsedRealtimeMs) } }
    }

    suspend fun invitation(id: String): Fetched<LeadView> {
        val r = client.get("pro/invitations/$id", live = true)
        return fetched(r) { LeadView.fromCmf(it, r.receivedElapsedRealtimeMs) }
    }

    suspend fun rejectInvitation(id: String, body: RejectInvitationIn): RejectedInvitation {
        val response = RejectedInvitation.fromCmf(
            client.post("pro/invitations/$id/reject", body.toCmf()).obj(),
        )
        // Throws IllegalStateException unless the reply names this invitation, shows it as
        // rejected and answered, and echoes the requested reason, so a mismatched reply never
        // reaches the caller.
        check(response.invitationId == id &&
            response.status == "rejected" &&
            response.answerState == "answered" &&
            response.rejectReason == body.reason
        ) { "Reject response did not answer the requested invitation" }
        return response
    }

    /**
     * Reuse the same key when retrying the same offer, so a repeated send can be recognised as
     * one.
     */
    suspend fun sendOffer(invitationId: String, body: OfferIn, idempotencyKey: String): Offer =
        client.post("pro/invitations/$invitationId/offer", body.toCmf(), idempotencyKey)
            .obj().let(Offer::fromCmf)

    suspend fun jobCard(jobId: String): JobCard =
        client.get("pro/jobs/$jobId").obj().let(JobCard::fromCmf)

    suspend fun proposeReturn(jobId: String, startAt: String, endAt: String): JobCard =
        client.post(
            "pro/jobs/$jobId/return",
            cmfObject {
                // Both times go out as given: they are not parsed, and their order is not checked.
                put("start_at", startAt)
                put("end_at", endAt)
            },
        ).obj().let(JobCard::fromCmf)

    /**
     * Sends an empty object as the body, not a missing one.
     */
    suspend fun finishReturn(jobId: String): JobCard =
        client.post("pro/jobs/$jobId/return/done", cmfObject { }).obj().let(JobCard::fromCmf)

    suspend fun declineReturn(jobId: String): JobCard =
        client.post("pro/jobs/$jobId/return/decline", cmfObject { }).obj().let(JobCard::fromCmf)
}
