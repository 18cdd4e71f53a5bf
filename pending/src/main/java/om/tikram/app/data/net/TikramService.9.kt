package om.tikram.app.data.net

import om.tikram.app.data.cmf.CmfSchemaException
import om.tikram.app.data.model.CustomerRoundDetail
import om.tikram.app.data.model.InviteRound
import om.tikram.app.data.model.InviteRoundIn
import om.tikram.app.data.model.InviteTiming
import om.tikram.app.data.model.NoInviteExpiryAttempt
import om.tikram.app.data.model.NoInviteTryAgainAttempt

/** Route wrappers over [TikramClient]. */
class TikramService(private val client: TikramClient) {
    /**
     * The caller's idempotency key is passed through unchanged; this wrapper never makes one.
     */
    suspend fun startInviteRound(jobSpecId: String, body: InviteRoundIn, idempotencyKey: String): InviteRound {
        val r = client.post("job-specs/$jobSpecId/invite-rounds", body.toCmf(), idempotencyKey = idempotencyKey)
        // Rounds are parsed with the response's elapsed-realtime receipt time; InviteTiming
        // parsing does not take it.
        return InviteRound.fromCmf(r.obj(), r.receivedElapsedRealtimeMs)
    }

    suspend fun inviteTiming(jobSpecId: String): InviteTiming {
        val r = client.get("job-specs/$jobSpecId/invite-timing")
        return InviteTiming.fromCmf(r.obj())
    }

    suspend fun sendRoundNow(roundId: String): InviteRound {
        // Unlike the other POSTs here, send-now carries no body and no idempotency key.
        val r = client.post("invite-rounds/$roundId/send-now")
        return InviteRound.fromCmf(r.obj(), r.receivedElapsedRealtimeMs)
    }

    suspend fun inviteRound(id: String): Fetched<InviteRound> {
        val r = client.get("invite-rounds/$id", cached = true)
        // fresh is false only when the cached GET reported not-modified.
        return Fetched(InviteRound.fromCmf(r.obj(), r.receivedElapsedRealtimeMs), fresh = !r.notModified)
    }

    @Throws(CmfSchemaException::class)
    suspend fun customerRoundDetail(roundId: String, cursor: String? = null, limit: Int = 25): CustomerRoundDetail {
        // limit must be in 1..50 (default 25); any other value throws IllegalArgumentException
        // before a request is made.
        require(limit in 1..50)
        val q = mapOf("limit" to limit, "cursor" to cursor)
        val r = client.get("invite-rounds/$roundId/customer-detail", q)
        return CustomerRoundDetail.fromCmf(r.obj())
    }

    suspend fun tryAgain(roundId: String, attempt: NoInviteTryAgainAttempt): InviteRound {
        // validate() runs first, so an invalid attempt throws before anything is posted. The
        // attempt's clientRequestId doubles as the idempotency key, and its expectedWaitRevision
        // goes with the request.
        attempt.validate()
        val r = client.post(
            path = "invite-rounds/$roundId/try-again",
            body = attempt.toCmf(),
            idempotencyKey = attempt.clientRequestId,
            expectedWaitRevision = attempt.expectedWaitRevision,
        )
        return InviteRound.fromCmf(r.obj(), r.receivedElapsedRealtimeMs)
    }

    suspend fun keepWaiting(waitId: String, attempt: NoInviteExpiryAttempt): InviteRound {
        // Same order as tryAgain: validate, then post keyed by clientRequestId with the attempt's
        // expected wait revision.
        attempt.validate()
        val r = client.post(
            path = "no-invite-waits/$waitId/keep-waiting",
            body = attempt.toCmf(),
            idempotencyKey = attempt.clientRequestId,
            expectedWaitRevision = attempt.expectedWaitRevision,
        )
        return InviteRound.fromCmf(r.obj(), r.receivedElapsedRealtimeMs)
    }

    suspend fun closeNoInviteRequest(waitId: String, attempt: NoInviteExpiryAttempt): InviteRound {
        attempt.validate()
        val r = client.post(
            path = "no-invite-waits/$waitId/close-request",
            body = attempt.toCmf(),
            idempotencyKey = attempt.clientRequestId,
            expectedWaitRevision = attempt.expectedWaitRevision,
        )
        return InviteRound.fromCmf(r.obj(), r.receivedElapsedRealtimeMs)
    }

}
