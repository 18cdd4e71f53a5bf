package om.tikram.app.feature.feedback

import kotlinx.coroutines.delay
import om.tikram.app.data.api.TikramApiException

/**
 * In-memory [FeedbackSender]. A stub POST waits 400 ms and returns a queued receipt; a poll for a
 * known id reports it as `filed`, and an unknown id throws `not_found`.
 */
class FakeFeedbackSender : FeedbackSender {

    private val reports = HashMap<String, FeedbackReceipt>()

    override suspend fun post(body: FeedbackIn): FeedbackReceipt {
        delay(400)
        val id = "fake-${body.clientReportId}"
        synchronized(reports) {
            // getOrPut makes a repeated post with the same clientReportId return the first
            // receipt, not a new one.
            return reports.getOrPut(id) { FeedbackReceipt(id, "queued", null, null, null) }
        }
    }

    @Throws(TikramApiException::class)
    override suspend fun get(id: String): FeedbackReceipt {
        val found = synchronized(reports) { reports[id] }
        // The stored receipt stays queued; only the returned copy reports filed.
        if (found != null) return found.copy(status = "filed")
        throw TikramApiException("not_found", 404, "No report $id")
    }

    override suspend fun putScreenshot(uploadUrl: String, bytes: ByteArray, mime: String) {
        // No-op.
    }
}
