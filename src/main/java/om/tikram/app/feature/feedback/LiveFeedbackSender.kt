/*
 * Posts feedback reports, uploads screenshots and fetches reports through TikramClient, converting
 * FeedbackIn to the client's payload and parsing each reply object into FeedbackReceipt or
 * MyReport. Besides post, putScreenshot and get, each call has a "For" variant that passes the
 * owner's userId and generation to the client's identity-bound method.
 */
package om.tikram.app.feature.feedback

import om.tikram.app.data.net.AuthIdentityChangedException
import om.tikram.app.data.net.TikramClient

/**
 * Network implementation of [FeedbackSender] backed by [client].
 */
class LiveFeedbackSender(private val client: TikramClient) : FeedbackSender {
    override suspend fun post(body: FeedbackIn): FeedbackReceipt =
        client.post(PATH, body.toCmf()).obj().let { FeedbackReceipt.fromCmf(it) }

    /**
     * Uploads to the given uploadUrl as is, not to a path built from PATH.
     */
    override suspend fun putScreenshot(uploadUrl: String, bytes: ByteArray, mime: String) {
        client.putBytes(uploadUrl, bytes, mime)
    }

    override suspend fun get(id: String): FeedbackReceipt =
        client.get("$PATH/$id").obj().let { FeedbackReceipt.fromCmf(it) }

    override suspend fun postFor(body: FeedbackIn, owner: FeedbackOwner): FeedbackReceipt =
        client.postForIdentity(PATH, body.toCmf(), owner.userId, owner.generation)
            .obj().let { FeedbackReceipt.fromCmf(it) }

    /**
     * Declares AuthIdentityChangedException so that Java callers see it as a checked exception.
     */
    @Throws(AuthIdentityChangedException::class)
    override suspend fun putScreenshotFor(
        uploadUrl: String,
        bytes: ByteArray,
        mime: String,
        owner: FeedbackOwner,
    ) {
        client.putBytesForIdentity(uploadUrl, bytes, mime, owner.userId, owner.generation)
    }

    override suspend fun getFor(id: String, owner: FeedbackOwner): FeedbackReceipt =
        client.getForIdentity("$PATH/$id", owner.userId, owner.generation)
            .obj().let { FeedbackReceipt.fromCmf(it) }

    /**
     * Issues a GET on the bare PATH, with no id appended, and parses the reply as a list of
     * MyReport.
     */
    override suspend fun mineFor(owner: FeedbackOwner): List<MyReport> =
        client.getForIdentity(PATH, owner.userId, owner.generation)
            .obj().let { MyReport.listFromCmf(it) }

    companion object {
        const val PATH = "feedback"
    }
}
