package om.tikram.app.data.live

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import om.tikram.app.data.model.ChangeOrder
import om.tikram.app.data.model.ChangeOrderIn
import om.tikram.app.data.model.JobNote
import om.tikram.app.data.model.JobNoteIn
import om.tikram.app.data.model.Media
import om.tikram.app.data.model.MediaCompleteIn
import om.tikram.app.data.model.MediaUploadIn
import om.tikram.app.data.net.TikramClient
import om.tikram.app.data.net.TikramService
import om.tikram.app.data.repo.ProRepository
import om.tikram.app.data.repo.TikramBackend
import om.tikram.app.data.repo.newId

class LiveTikramBackend private constructor(
    val client: TikramClient,
    val service: TikramService,
) : TikramBackend {

    /** Live [ProRepository] backed by the Tikram service. */
    private inner class LiveProRepository : ProRepository {
        override suspend fun uploadEvidence(jobId: String, bytes: ByteArray, mime: String, kind: String): Media {
            // Hashing the whole buffer runs on Dispatchers.Default, off the caller's dispatcher.
            // The same digest goes into both the start and complete requests.
            val digest = withContext(Dispatchers.Default) { sha1Hex(bytes) }
            // Each call takes its own clientId from newId(), so a retry opens a new upload slot.
            val slot = service.startJobUpload(
                jobId,
                MediaUploadIn(
                    clientId = newId(), kind = kind, mimeType = mime,
                    sizeBytes = bytes.size, sha1 = digest, scope = "evidence",
                ),
            )
            // With no uploadUrl the byte PUT is skipped, but the upload is still completed with
            // the same digest. The headers the server returned are sent with the PUT.
            slot.uploadUrl?.let { client.putBytes(it, bytes, mime, slot.uploadHeaders) }
            return service.completeJobUpload(jobId, slot.mediaId, MediaCompleteIn(sha1 = digest))
        }

        override suspend fun notes(jobId: String): List<JobNote> = service.proJobNotes(jobId)

        // [clientMessageId] is passed straight through to the server; blank text is sent as null.
        override suspend fun postNote(
            jobId: String,
            kind: String,
            text: String?,
            mediaId: String?,
            clientMessageId: String?,
        ): JobNote =
            service.postProJobNote(
                jobId,
                JobNoteIn(
                    clientId = clientMessageId,
                    kind = kind,
                    text = text?.trim()?.takeIf { it.isNotBlank() },
                    mediaId = mediaId,
                ),
            )

        // Upload recorded audio on the message scope, then complete the upload.
        override suspend fun uploadNoteAudio(jobId: String, bytes: ByteArray, mime: String): Media {
            val digest = withContext(Dispatchers.Default) { sha1Hex(bytes) }
            // Same flow as uploadEvidence, but with kind "audio" and scope "message".
            val slot = service.startJobUpload(
                jobId,
                MediaUploadIn(
                    clientId = newId(), kind = "audio", mimeType = mime,
                    sizeBytes = bytes.size, sha1 = digest, scope = "message",
                ),
            )
            slot.uploadUrl?.let { client.putBytes(it, bytes, mime, slot.uploadHeaders) }
            return service.completeJobUpload(jobId, slot.mediaId, MediaCompleteIn(sha1 = digest))
        }

        /**
         * Returns null without any network call when the note has no downloadUrl.
         */
        override suspend fun noteAudio(jobId: String, note: JobNote): ByteArray? =
            note.downloadUrl?.let { client.getBytes(it) }

        override suspend fun raiseChangeOrder(jobId: String, body: ChangeOrderIn): ChangeOrder =
            service.raiseChangeOrder(jobId, body)
    }
}
