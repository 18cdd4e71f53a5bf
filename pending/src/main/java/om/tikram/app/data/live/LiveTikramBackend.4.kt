package om.tikram.app.data.live

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import om.tikram.app.data.model.Media
import om.tikram.app.data.model.MediaCompleteIn
import om.tikram.app.data.model.MediaUploadIn
import om.tikram.app.data.net.TikramClient
import om.tikram.app.data.net.TikramService
import om.tikram.app.data.repo.AskRepository
import om.tikram.app.data.repo.TikramBackend
import om.tikram.app.data.repo.newId

class LiveTikramBackend(
    val client: TikramClient,
    val service: TikramService,
) : TikramBackend {
    // ---- ask: media ------------------------------------------------------------------------

    private inner class LiveAskRepository : AskRepository {
        // Hashes the bytes, reserves an upload slot, PUTs the bytes if the slot has a URL,
        // then completes the upload; the ask context is re-checked after every step.
        private suspend fun upload(
            bytes: ByteArray,
            mime: String,
            kind: String,
            purpose: String,
            homeId: String,
        ): Media {
            requireAskContext()
            // Hashing is CPU-bound, so it runs on the Default dispatcher rather than the caller's.
            val hash = withContext(Dispatchers.Default) { sha256Hex(bytes) }
            requireAskContext()
            // Each call makes a new idempotency key, so retrying this method reserves a fresh
            // slot.
            val slot = service.startUpload(
                MediaUploadIn(
                    idempotencyKey = newId(),
                    kind = kind,
                    mime = mime,
                    size = bytes.size,
                    sha256 = hash,
                    purpose = purpose,
                    homeId = homeId,
                ),
            )
            requireAskContext()
            // A slot with no upload URL skips the PUT and is completed directly.
            slot.uploadUrl?.let { client.putBytes(it, bytes, mime, slot.uploadHeaders) }
            requireAskContext()
            // The check after completion still runs once the server has completed the upload.
            return service.completeUpload(slot.mediaId, MediaCompleteIn(sha256 = hash))
                .also { requireAskContext() }
        }
    }
}
