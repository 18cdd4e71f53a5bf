package om.tikram.app.data.net

import om.tikram.app.data.model.Consent
import om.tikram.app.data.model.ConsentIn
import om.tikram.app.data.model.Me
import om.tikram.app.data.model.MePatchIn
import om.tikram.app.data.model.PinReset
import om.tikram.app.data.model.PinResetApproval
import om.tikram.app.data.model.PinResetCompletionIn
import om.tikram.app.data.model.PinResetDecisionIn
import om.tikram.app.data.model.PinResetGrant

/** One typed method per server operation. */
class TikramService(private val client: TikramClient) {

    // --- PIN-reset flow ------------------------------------------------------------------

    /** Lock a PIN-reset case; returns the server-provided case id. */
    suspend fun lockPinReset(id: String): String =
        client.post("pin-resets/$id/lock").obj().reqString("case_id")

    /** Acknowledge a PIN-reset case. */
    suspend fun acknowledgePinReset(id: String): PinReset =
        PinReset.fromCmf(client.post("pin-resets/$id/acknowledge").obj())

    /**
     * Cancel a PIN-reset case. The request carries no body, and the reply is parsed as the case's
     * PinReset.
     */
    suspend fun cancelPinReset(id: String): PinReset =
        PinReset.fromCmf(client.post("pin-resets/$id/cancel").obj())

    /** Fetch the challenge for a PIN-reset case. */
    suspend fun pinResetChallenge(id: String): String =
        client.post("pin-resets/$id/challenge").obj().reqString("challenge")

    /** Complete a PIN-reset case; returns the resulting grant. */
    suspend fun completePinReset(id: String, body: PinResetCompletionIn): PinResetGrant =
        PinResetGrant.fromCmf(client.post("pin-resets/$id/complete", body.toCmf()).obj())

    /**
     * List the PIN-reset approvals; each element of the response's "items" field is parsed as one
     * PinResetApproval, in the order the server sends them.
     */
    suspend fun pinResetApprovals(): List<PinResetApproval> =
        client.get("pin-reset-approvals").obj().objects("items") { PinResetApproval.fromCmf(it) }

    /**
     * Send a decision on a PIN-reset case; the body is serialized with toCmf, and the reply is
     * parsed as the case's PinReset state.
     */
    suspend fun decidePinReset(id: String, body: PinResetDecisionIn): PinReset =
        PinReset.fromCmf(client.post("pin-resets/$id/decide", body.toCmf()).obj())

    // --- Me / consent / dev --------------------------------------------------------------

    suspend fun patchMe(body: MePatchIn): Me =
        Me.fromCmf(client.patch("me", body.toCmf()).obj())

    /**
     * Record a consent for the current user; returns the Consent the server sends back.
     */
    suspend fun setConsent(body: ConsentIn): Consent =
        Consent.fromCmf(client.post("me/consents", body.toCmf()).obj())

    /** Dev: switch to the given persona. */
    suspend fun assumePersona(persona: String): Me =
        Me.fromCmf(client.post("dev/personas/$persona/assume").obj())
}
