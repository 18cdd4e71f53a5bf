package om.tikram.app.feature.feedback

import java.time.Instant
import kotlinx.coroutines.delay
import om.tikram.app.data.api.TikramApiException

/**
 * In-memory [FeedbackSender]. A stub POST waits 400 ms and returns a queued receipt; a poll for a
 * known id reports it as `filed`, and an unknown id throws `not_found`. What each owner posted comes
 * back from [mineFor], newest first.
 */
class FakeFeedbackSender : FeedbackSender {

    private val reports = HashMap<String, FeedbackReceipt>()

    /** Each owner's posted reports, oldest first, as My reports reads them. */
    private val mine = HashMap<String, MutableList<MyReport>>()

    override suspend fun post(body: FeedbackIn): FeedbackReceipt {
        delay(400)
        val id = "fake-${body.clientReportId}"
        synchronized(reports) {
            // getOrPut makes a repeated post with the same clientReportId return the first
            // receipt, not a new one.
            return reports.getOrPut(id) { FeedbackReceipt(id, "queued", null, null, null) }
        }
    }

    override suspend fun postFor(body: FeedbackIn, owner: FeedbackOwner): FeedbackReceipt {
        val receipt = post(body)
        synchronized(reports) {
            val list = mine.getOrPut(owner.userId) { mutableListOf() }
            if (list.none { it.id == receipt.id }) {
                list += MyReport(receipt.id, null, receipt.status, body.text, Instant.now().toString(), null, null)
            }
        }
        return receipt
    }

    override suspend fun mineFor(owner: FeedbackOwner): List<MyReport> =
        synchronized(reports) { mine[owner.userId].orEmpty().reversed() }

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
