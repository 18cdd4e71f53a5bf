package om.tikram.app.data.net

import om.tikram.app.data.cmf.cmfObject
import om.tikram.app.data.model.ConcernAck
import om.tikram.app.data.model.ConcernIn
import om.tikram.app.data.model.MerchantCapabilities
import om.tikram.app.data.model.MerchantCapabilitiesIn
import om.tikram.app.data.model.MerchantCoverage
import om.tikram.app.data.model.MerchantCoverageIn
import om.tikram.app.data.model.MerchantHours
import om.tikram.app.data.model.ProMe
import om.tikram.app.data.model.Tip
import om.tikram.app.data.model.TipIn

/**
 * Suspend calls that record tips and concerns, read and save a merchant's pro
 * profile, hours, capabilities and coverage, and clear the busy flag. Each call
 * goes through the shared client and decodes the response from its CMF payload.
 */
class TikramService(private val client: TikramClient) {

    // ── Tips & concerns ───────────────────────────────────────────────────
    suspend fun tip(jobId: String, body: TipIn): Tip =
        Tip.fromCmf(client.post("jobs/$jobId/tips", body.toCmf(), key = body.clientTipId).obj())

    /**
     * The key is taken from the body, so resending the same ConcernIn reuses the same key, as tip
     * does with clientTipId.
     */
    suspend fun reportConcern(body: ConcernIn): ConcernAck =
        ConcernAck.fromCmf(client.post("concerns", body.toCmf(), key = body.clientConcernId).obj())

    // ── Pro (merchant-specific endpoints) ─────────────────────────────────
    suspend fun proMe(): ProMe = ProMe.fromCmf(client.get("pro/me").obj())

    suspend fun resumeCompany() {
        // Unlike the other calls, the response is decoded but discarded; the caller learns nothing
        // beyond the call completing.
        client.put("pro/busy", cmfObject { put("clear", true) }).obj()
    }

    // Merchant — hours ────────────────────────────────────────────────────────
    suspend fun merchantHours(): MerchantHours =
        MerchantHours.fromCmf(client.get("pro/business/hours").obj())

    /**
     * This save sends neither a key nor an expected version.
     */
    suspend fun saveMerchantHours(hours: MerchantHours): MerchantHours =
        MerchantHours.fromCmf(client.put("pro/business/hours", hours.toCmf()).obj())

    // Merchant — capabilities (optimistic concurrency) ────────────────────────
    suspend fun merchantCapabilities(): MerchantCapabilities =
        MerchantCapabilities.fromCmf(client.get("pro/business/capabilities").obj())

    /**
     * The caller passes the version from its last read of capabilities and a key it keeps across
     * retries of the same save, so a repeated request carries identical values.
     */
    suspend fun saveMerchantCapabilities(
        body: MerchantCapabilitiesIn, expectedVersion: Long, idempotencyKey: String,
    ): MerchantCapabilities = MerchantCapabilities.fromCmf(
        client.put("pro/business/capabilities", body.toCmf(),
            expectedVersion = expectedVersion, key = idempotencyKey).obj())

    // Merchant — coverage ─────────────────────────────────────────────────────
    suspend fun merchantCoverage(): MerchantCoverage =
        MerchantCoverage.fromCmf(client.get("pro/business/coverage").obj())

    suspend fun saveMerchantCoverage(body: MerchantCoverageIn): MerchantCoverage =
        MerchantCoverage.fromCmf(client.put("pro/business/coverage", body.toCmf()).obj())
}
