package om.tikram.app.data.net

import om.tikram.app.data.model.ConciergeTurn
import om.tikram.app.data.model.JobLocationSelection
import om.tikram.app.data.model.JobSpec
import om.tikram.app.data.model.Media
import om.tikram.app.data.model.MessagePage
import om.tikram.app.data.model.PriceCard
import om.tikram.app.data.model.QuestionAsk
import om.tikram.app.data.model.SafetyAckIn
import om.tikram.app.data.model.SafetyEvent
import om.tikram.app.data.model.StylePreferences

/**
 * Each method puts the given id into a fixed path, encodes any request body with the model's
 * toCmf, and parses the reply with the matching fromCmf.
 */
class TikramService(private val client: TikramClient) {

    // ── Messages ──────────────────────────────────────────────────────────────

    /**
     * GET threads/{id}/messages
     *
     * [afterSeq] and [beforeSeq] select messages after or before a sequence number;
     * [waitS] is only sent when it is positive.
     */
    suspend fun messages(
        threadId: String,
        afterSeq: Long? = null,
        waitS: Int = 0,
        limit: Int? = null,
        beforeSeq: Long? = null,
    ): MessagePage {
        // Options left unset stay as null entries here. A waitS of 0 or less also becomes null, so
        // it is handled the same as leaving the argument out.
        val q = mapOf(
            "after_seq" to afterSeq,
            "before_seq" to beforeSeq,
            "wait_s" to waitS.takeIf { it > 0 },
            "limit" to limit,
        )
        return MessagePage.fromCmf(client.get("threads/$threadId/messages", q).obj())
    }

    // ── Concierge ─────────────────────────────────────────────────────────────

    /** GET concierge/turns/{id} */
    suspend fun conciergeTurn(id: String): ConciergeTurn =
        ConciergeTurn.fromCmf(client.get("concierge/turns/$id").obj())

    // ── Questions ─────────────────────────────────────────────────────────────

    /** GET question-asks/{id} */
    suspend fun questionAsk(id: String): QuestionAsk =
        QuestionAsk.fromCmf(client.get("question-asks/$id").obj())

    // ── Safety ────────────────────────────────────────────────────────────────

    /** POST safety-events/{id}/ack */
    suspend fun ackSafety(id: String, body: SafetyAckIn): SafetyEvent =
        SafetyEvent.fromCmf(client.post("safety-events/$id/ack", body.toCmf()).obj())

    // ── Job specs ─────────────────────────────────────────────────────────────

    /** GET job-specs/{id} */
    suspend fun jobSpec(id: String): JobSpec =
        JobSpec.fromCmf(client.get("job-specs/$id").obj())

    /** PUT job-specs/{id}/location, passing the selection's expected version */
    suspend fun saveJobLocation(id: String, selection: JobLocationSelection): JobSpec =
        JobSpec.fromCmf(
            client.put(
                "job-specs/$id/location",
                selection.toCmf(),
                selection.expectedVersion,
            ).obj()
        )

    /** PUT job-specs/{id}/preferences */
    suspend fun saveJobPreferences(id: String, style: StylePreferences): StylePreferences =
        StylePreferences.fromCmf(
            client.put("job-specs/$id/preferences", style.toJobCmf()).obj()
        )

    // ── Media ─────────────────────────────────────────────────────────────────

    /** GET media/{id} */
    suspend fun media(id: String): Media =
        Media.fromCmf(client.get("media/$id").obj())

    // ── Price cards ───────────────────────────────────────────────────────────

    /** GET job-specs/{id}/price-cards, returned as a list */
    suspend fun priceCards(jobSpecId: String): List<PriceCard> {
        // Unlike the other endpoints in this class, this response is read as a list rather than an
        // object.
        val v = client.get("job-specs/$jobSpecId/price-cards")
        // Each element must be an object and is parsed separately with PriceCard.fromCmf. An empty
        // list gives an empty result.
        return v.list().objects().map { PriceCard.fromCmf(it) }
    }

}
