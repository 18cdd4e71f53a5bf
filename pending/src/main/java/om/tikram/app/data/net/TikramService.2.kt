package om.tikram.app.data.net

import om.tikram.app.data.model.OpsCaseContact
import om.tikram.app.data.model.OpsConcern
import om.tikram.app.data.model.OpsFrozenPayout
import om.tikram.app.data.model.OpsSafetyReport
import om.tikram.app.data.model.PinReset
import om.tikram.app.data.model.PinResetCodeIn

/**
 * Request functions for safety reports, concerns, frozen payouts and PIN resets,
 * which call the client and turn the responses into model objects.
 */
class TikramService(
    private val client: TikramClient = TikramClient(),
) {
    /**
     * The list endpoints return an object, not a bare array; entries are read from its "items"
     * field and each is mapped with fromCmf.
     */
    suspend fun opsSafetyReports(): List<OpsSafetyReport> =
        client.get("ops/safety-reports").obj().objects("items") { OpsSafetyReport.fromCmf(it) }

    suspend fun opsConcerns(): List<OpsConcern> =
        client.get("ops/concerns").obj().objects("items") { OpsConcern.fromCmf(it) }

    suspend fun opsFrozenPayouts(): List<OpsFrozenPayout> =
        client.get("ops/frozen-payouts").obj().objects("items") { OpsFrozenPayout.fromCmf(it) }

    /**
     * Sent as a POST with no body; the response object is parsed as the case contact.
     */
    suspend fun opsConcernContact(id: String): OpsCaseContact =
        OpsCaseContact.fromCmf(client.post("ops/concerns/$id/contact").obj())

    // ---------- PIN reset ----------

    suspend fun startPinReset(): PinReset =
        PinReset.fromCmf(client.post("pin-resets").obj())

    suspend fun pinReset(id: String): PinReset =
        PinReset.fromCmf(client.get("pin-resets/$id").obj())

    /**
     * Each PIN reset step returns the whole PinReset parsed from the response, so callers can
     * replace their copy rather than merge fields.
     */
    suspend fun resendPinResetPhoneCode(id: String): PinReset =
        PinReset.fromCmf(client.post("pin-resets/$id/phone-code").obj())

    /**
     * The code travels in the request body via toCmf; phone and email verification share the
     * PinResetCodeIn shape.
     */
    suspend fun verifyPinResetPhone(id: String, body: PinResetCodeIn): PinReset =
        PinReset.fromCmf(client.post("pin-resets/$id/phone", body.toCmf()).obj())

    suspend fun sendPinResetEmailCode(id: String): PinReset =
        PinReset.fromCmf(client.post("pin-resets/$id/email-code").obj())

    suspend fun verifyPinResetEmail(id: String, body: PinResetCodeIn): PinReset =
        PinReset.fromCmf(client.post("pin-resets/$id/email", body.toCmf()).obj())

}
