package om.tikram.app.data.net

import om.tikram.app.data.cmf.cmfObject
import om.tikram.app.data.model.ChatThread
import om.tikram.app.data.model.Media
import om.tikram.app.data.model.MediaCompleteIn
import om.tikram.app.data.model.MediaUpload
import om.tikram.app.data.model.MediaUploadIn
import om.tikram.app.data.model.MessageAccepted
import om.tikram.app.data.model.MessageIn
import om.tikram.app.data.model.Transcript

/**
 * Each method maps one endpoint to a TikramClient call and decodes the reply with the matching
 * model's fromCmf. Ids are inserted into the path exactly as passed.
 */
class TikramService(private val client: TikramClient) {

    /** GET /threads?state=open */
    suspend fun openThreads(): List<ChatThread> =
        client.get("threads", query = mapOf("state" to "open"))
            .list().objects().map { ChatThread.fromCmf(it) }

    /** POST /threads/{id}/dismiss */
    suspend fun dismissThread(id: String) {
        // No body is passed and the reply is discarded, so the caller learns only that the call
        // returned.
        client.post("threads/$id/dismiss")
    }

    /** POST /threads/{id}/customer-delete with an empty body. */
    suspend fun customerDeleteThread(id: String) {
        // Unlike dismissThread, this sends an explicit empty object rather than omitting the body,
        // so the two calls do not put the same request on the wire.
        client.post("threads/$id/customer-delete", cmfObject {})
    }

    /** POST /threads, optionally scoped to a home. */
    suspend fun openRequestThread(homeId: String? = null): ChatThread =
        ChatThread.fromCmf(
            client.post("threads", homeId?.let { cmfObject { put("home_id", it) } }).obj(),
        )

    /** GET /jobs/{ref}/thread */
    suspend fun jobThread(jobRef: String): ChatThread =
        ChatThread.fromCmf(client.get("jobs/$jobRef/thread").obj())

    /** POST /media/uploads */
    suspend fun startUpload(body: MediaUploadIn): MediaUpload =
        MediaUpload.fromCmf(client.post("media/uploads", body.toCmf()).obj())

    /** POST /media/{id}/complete */
    suspend fun completeUpload(mediaId: String, body: MediaCompleteIn): Media =
        Media.fromCmf(client.post("media/$mediaId/complete", body.toCmf()).obj())

    /** POST /threads/{id}/messages */
    suspend fun sendMessage(threadId: String, body: MessageIn): MessageAccepted =
        MessageAccepted.fromCmf(client.post("threads/$threadId/messages", body.toCmf()).obj())

    /** GET /messages/{id}/transcript */
    suspend fun transcript(messageId: String): Transcript =
        Transcript.fromCmf(client.get("messages/$messageId/transcript").obj())

    /** PATCH /messages/{id}/transcript */
    suspend fun fixTranscript(messageId: String, correctedText: String): Transcript =
        Transcript.fromCmf(
            client.patch(
                "messages/$messageId/transcript",
                cmfObject { put("corrected_text", correctedText) },
            ).obj(),
        )
}
