package om.tikram.app.feature.feedback

import om.tikram.app.data.api.TikramApiException
import om.tikram.app.data.net.AuthIdentityChangedException

/**
 * Sender contract for feedback reports.
 */
interface FeedbackSender {
    /**
     * Submit a feedback report.
     */
    suspend fun post(body: FeedbackIn): FeedbackReceipt

    /**
     * Upload the screenshot bytes to the upload URL returned by the server.
     */
    suspend fun putScreenshot(uploadUrl: String, bytes: ByteArray, mime: String)

    /**
     * Re-fetch a previously-submitted report.
     */
    @Throws(TikramApiException::class)
    suspend fun get(id: String): FeedbackReceipt

    // Owner-scoped variants. The defaults ignore the owner and delegate to the
    // owner-less form so implementations overriding only the bare verb keep working.
    suspend fun postFor(body: FeedbackIn, owner: FeedbackOwner): FeedbackReceipt = post(body)

    /**
     * Owner-scoped screenshot upload.
     */
    @Throws(AuthIdentityChangedException::class)
    suspend fun putScreenshotFor(uploadUrl: String, bytes: ByteArray, mime: String, owner: FeedbackOwner) =
        putScreenshot(uploadUrl, bytes, mime)

    /** Owner-scoped GET. */
    @Throws(TikramApiException::class)
    suspend fun getFor(id: String, owner: FeedbackOwner): FeedbackReceipt = get(id)

    /**
     * Fetch of the owner's own report list. The default returns an empty list.
     */
    suspend fun mineFor(owner: FeedbackOwner): List<MyReport> = emptyList()
}
