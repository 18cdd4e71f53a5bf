package om.tikram.app.data.net

import om.tikram.app.data.cmf.cmfObject
import om.tikram.app.data.model.RepeatOffer
import om.tikram.app.data.model.RepeatPage

/**
 * Every call reads the response body as an object and parses it with RepeatOffer or RepeatPage.
 */
class TikramService(private val client: TikramClient) {
    // ---- repeats / recurring care ----

    suspend fun openDirectRepeat(
        homeId: String?,
        category: String?,
        problemPath: String?,
        dueOn: String?,
    ): RepeatOffer =
        RepeatOffer.fromCmf(
            client.post(
                "homes/$homeId/repeat-offers",
                cmfObject {
                    put("category", category)
                    put("problem_path", problemPath)
                    put("due_on", dueOn)
                },
            ).obj(),
        )

    suspend fun repeatOffers(): RepeatPage =
        RepeatPage.fromCmf(client.get("repeat-offers").obj())

    suspend fun acceptProposal(offerId: String?): RepeatOffer =
        RepeatOffer.fromCmf(
            client.post("repeat-offers/$offerId/accept").obj(),
        )

    suspend fun proposeRepeat(
        jobId: String?,
        dueOn: String?,
    ): RepeatOffer =
        RepeatOffer.fromCmf(
            client.post(
                "pro/repeat-offers",
                cmfObject {
                    put("job_id", jobId)
                    put("due_on", dueOn)
                },
            ).obj(),
        )

    /**
     * Calls under "pro/" use separate routes. acceptDirect posts to the "pro/" accept route, while
     * acceptProposal posts to the route without that prefix.
     */
    suspend fun proRepeatOffers(): RepeatPage =
        RepeatPage.fromCmf(client.get("pro/repeat-offers").obj())

    suspend fun acceptDirect(offerId: String?): RepeatOffer =
        RepeatOffer.fromCmf(
            client.post("pro/repeat-offers/$offerId/accept").obj(),
        )

    suspend fun declineDirect(offerId: String?): RepeatOffer =
        RepeatOffer.fromCmf(
            client.post("pro/repeat-offers/$offerId/decline").obj(),
        )

    /**
     * All five fields go in one body. Only the reply's "status" is returned.
     */
    suspend fun repeatSignal(
        kind: String?,
        jobId: String?,
        homeId: String?,
        category: String?,
        dueOn: String?,
    ): String {
        val body =
            cmfObject {
                put("kind", kind)
                put("job_id", jobId)
                put("home_id", homeId)
                put("category", category)
                put("due_on", dueOn)
            }
        val obj = client.post("repeat-signals", body).obj()
        // Falls back to "ignored" when the reply has no string "status", so the caller always gets
        // a non-null result.
        return obj.string("status") ?: "ignored"
    }

}
