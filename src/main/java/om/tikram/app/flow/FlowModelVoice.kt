package om.tikram.app.flow

import java.time.Instant
import om.tikram.app.data.net.AuthIdentityChangedException
import om.tikram.app.voice.ClipMeta
import om.tikram.app.voice.VoiceController

/**
 * The model's voice controller: it follows the session, fetches other people's notes from the
 * ask media, answers the question [FlowModel.voiceAnswerQuestionId] names, and sends a note as a
 * voice message ([sendVoiceNote]).
 */
internal fun FlowModel.newVoiceController(): VoiceController = VoiceController(
    app,
    scope,
    backend.session.state,
    sender = { clip, audio, text, owner, onDifferentCanonicalAnswer ->
        sendVoiceNote(clip, audio, text, owner, onDifferentCanonicalAnswer)
    },
    fetchMedia = { mediaId -> backend.ask.mediaBytes(mediaId) },
    questionAskId = { voiceAnswerQuestionId },
)

/**
 * Uploads [audio] and posts it with [text] as a voice message ([SendVoiceBlock]); returns the
 * server's media id. A note with no active context to send in fails as a stale send does.
 */
internal suspend fun FlowModel.sendVoiceNote(
    clip: ClipMeta,
    audio: ByteArray,
    text: String,
    owner: VoiceController.VoiceOwner,
    onDifferentCanonicalAnswer: (Boolean) -> Unit,
): String {
    val capturedAt = Instant.ofEpochMilli(clip.recordedAt).toString()
    return SendVoiceBlock(
        this, audio, clip.clientMediaId, capturedAt, onDifferentCanonicalAnswer,
        clip.questionAskId, clip.clientMessageId, owner.userId, owner.authGeneration,
        backend.contexts.active.value?.key ?: throw AuthIdentityChangedException(),
        backend.contexts.selectionVersion, askSendEpoch, text,
    )()
}
