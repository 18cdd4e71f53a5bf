package om.tikram.app.data.live

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import om.tikram.app.data.model.Media
import om.tikram.app.data.model.MediaCompleteIn
import om.tikram.app.data.net.TikramClient
import om.tikram.app.data.net.TikramService
import om.tikram.app.data.repo.AskRepository
import om.tikram.app.data.repo.TikramBackend
import om.tikram.app.voice.VoiceNotes

class LiveTikramBackend(
    val client: TikramClient,
    val service: TikramService,
) : TikramBackend {
    private val sessionRepo = LiveSessionRepository()

    private inner class LiveAskRepository : AskRepository {
        override suspend fun uploadAudio(
            bytes: ByteArray,
            mime: String,
            clientMediaId: String,
            capturedAt: String
        ): Media {
            requireAskContext()
            // Read once before any suspension, so every later check compares against the
            // generation current when the upload began.
            val generation = sessionRepo.state.value.authGeneration
            // Hashing runs on Dispatchers.Default, off the caller's thread; the same digest goes
            // to both start and completion.
            val sha = withContext(Dispatchers.Default) { bytes.sha1Hex() }
            // Checks repeat after each suspending step, since state can change while suspended.
            requireAskContext()
            uploadAudioRequireGeneration(
                backend = this@LiveTikramBackend,
                generation = generation
            )
            val plan = service.startUpload(
                VoiceNotes.uploadIn(
                    clientMediaId = clientMediaId,
                    sizeBytes = bytes.size.toLong(),
                    sha1Hex = sha,
                    capturedAt = capturedAt
                ).copy(mime = mime)
            )
            requireAskContext()
            uploadAudioRequireGeneration(
                backend = this@LiveTikramBackend,
                generation = generation
            )
            // Without an uploadUrl in the plan, no bytes are sent and the upload goes straight to
            // completion.
            plan.uploadUrl?.let { url ->
                client.putBytes(url, bytes, mime, plan.uploadHeaders)
                requireAskContext()
                uploadAudioRequireGeneration(
                    backend = this@LiveTikramBackend,
                    generation = generation
                )
            }
            return service.completeUpload(plan.mediaId, MediaCompleteIn(sha1Hex = sha)).also {
                requireAskContext()
            }
        }
    }

}
