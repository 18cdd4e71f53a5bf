package om.tikram.app.data.live

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import om.tikram.app.data.api.TikramApiException
import om.tikram.app.data.model.AskRequest
import om.tikram.app.data.model.ConciergeTurn
import om.tikram.app.data.model.JobSpec
import om.tikram.app.data.model.Message
import om.tikram.app.data.model.MessageAccepted
import om.tikram.app.data.model.QuestionAsk
import om.tikram.app.data.model.SafetyAckIn
import om.tikram.app.data.model.SafetyEvent
import om.tikram.app.data.model.StylePreferences
import om.tikram.app.data.model.Transcript
import om.tikram.app.data.net.TikramClient
import om.tikram.app.data.net.TikramService
import om.tikram.app.data.repo.AskRepository
import om.tikram.app.data.repo.TikramBackend
import om.tikram.app.voice.VoiceNotes

/**
 * Backend that talks to the live server through `service`, using `client` only to fetch raw bytes
 * from a download URL.
 */
class LiveTikramBackend(
    sessionRepo: LiveSessionRepository,
    client: TikramClient,
    service: TikramService,
) : TikramBackend {
    private val sessionRepo = sessionRepo
    val client = client
    val service = service

    /**
     * Inner, so every call shares the outer backend's `service` and `client`.
     */
    inner class LiveAskRepository : AskRepository {
        // Voice notes the server accepted, keyed by thread id, with extra buffer so a burst of
        // sends never drops one.
        override val heardNotes = MutableSharedFlow<Pair<String, Message>>(extraBufferCapacity = 32)

        // The latest accepted transcript correction per message id, re-applied to copies of that
        // message that arrive later. A re-correction overwrites the entry.
        internal val latestFixes = ConcurrentHashMap<String, Transcript>()
        override val transcriptFixes = MutableSharedFlow<String>(extraBufferCapacity = 32)

        internal fun Message.applyingTranscriptFix(): Message {
            val fix = latestFixes[id] ?: return this
            // A message with no stored fix comes back unchanged, and one already carrying the fix
            // is returned as is rather than copied.
            return if (transcript == fix) this else copy(transcript = fix)
        }

        override suspend fun sendVoice(
            threadId: String,
            mediaId: String,
            transcript: String,
            clientMessageId: String,
            request: AskRequest,
        ): MessageAccepted {
            // Check the ask context before sending and again before the response is used, so a
            // change of account during the call is not seeded with this response.
            requireAskContext()
            // The send carries the turn request.
            val built = VoiceNotes.messageIn(clientMessageId, mediaId, transcript).copy(request = request)
            val accepted = service.sendMessage(
                threadId,
                built,
            )
            // If this check throws, the server has already taken the message, but nothing is
            // emitted and the caller gets the exception instead of the response.
            requireAskContext()
            // Emit the accepted voice message for this thread.
            accepted.message?.let { heardNotes.tryEmit(threadId to it) }
            return accepted
        }

        // A voice note answering a question card; the question ask id ties the answer to that card,
        // and `request` carries the turn request.
        override suspend fun sendQuestionVoice(
            threadId: String,
            questionAskId: String,
            mediaId: String,
            transcript: String,
            clientMessageId: String,
            request: AskRequest,
        ): MessageAccepted {
            // Same ask context check as sendVoice, before and after the send.
            requireAskContext()
            val built = VoiceNotes
                .messageIn(clientMessageId, mediaId, transcript, questionAskId = questionAskId)
                .copy(request = request)
            val accepted = service.sendMessage(
                threadId,
                built,
            )
            requireAskContext()
            accepted.message?.let { heardNotes.tryEmit(threadId to it) }
            return accepted
        }

        override suspend fun fixTranscript(messageId: String, correctedText: String): Transcript {
            val fixed = service.fixTranscript(messageId, correctedText)
            // Remember the accepted correction so any later copy of this message is healed, then
            // broadcast the message id so listeners re-apply it.
            val accepted = fixed.copy()
            // The entry is written before the id is emitted, so a listener reacting to the id
            // already finds the fix in latestFixes.
            latestFixes[messageId] = accepted
            transcriptFixes.tryEmit(messageId)
            return accepted
        }

        override suspend fun mediaBytes(mediaId: String): ByteArray {
            // No download URL means the media isn't ready; fail with a not_ready error instead of
            // fetching a blank URL.
            val media = service.media(mediaId)
            val ready = media.downloadUrl
                ?: throw TikramApiException("not_ready", 409, "No download for media $mediaId (${media.status})")
            return client.getBytes(ready)
        }

        // Poll once a second while the server is still composing the turn, for at most 15 seconds,
        // then return whatever state the turn is in.
        override suspend fun awaitTurn(turnId: String): ConciergeTurn {
            var turn = service.conciergeTurn(turnId)
            var waited = 0L
            // Only the delays are counted, not request time. A turn that keeps thinking gets 16
            // fetches and 15 delays, so this takes just over 15 seconds. The caller must check
            // `thinking` on the result.
            while (turn.thinking && waited < 15_000L) {
                delay(1_000L)
                waited += 1_000L
                turn = service.conciergeTurn(turnId)
            }
            return turn
        }

        // A single fetch of the turn.
        override suspend fun turnStatus(turnId: String): ConciergeTurn = service.conciergeTurn(turnId)

        override suspend fun questionAsk(id: String): QuestionAsk = service.questionAsk(id)

        // Posts the chosen `choice` for the safety event.
        override suspend fun ackSafety(safetyEventId: String, choice: String): SafetyEvent =
            service.ackSafety(safetyEventId, SafetyAckIn(choice))

        override suspend fun jobSpec(id: String): JobSpec = service.jobSpec(id)

        override suspend fun saveJobPreferences(specId: String, style: StylePreferences): StylePreferences =
            service.saveJobPreferences(specId, style)

    }
}
