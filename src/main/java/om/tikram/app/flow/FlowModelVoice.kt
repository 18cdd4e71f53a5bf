package om.tikram.app.flow

import java.time.Instant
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

/** Uploads [audio] and posts it with [text] as a voice message; returns the server's media id. */
@Suppress("UNUSED_PARAMETER")
internal suspend fun FlowModel.sendVoiceNote(
    clip: ClipMeta,
    audio: ByteArray,
    text: String,
    owner: VoiceController.VoiceOwner,
    onDifferentCanonicalAnswer: (Boolean) -> Unit,
): String {
    val capturedAt = Instant.ofEpochMilli(clip.recordedAt).toString()
    /* WAITS(9): SendVoiceBlock (pending) sends through the ask members of Part 9 (the request
       thread, the describe hold, voice consent, the turn that follows); until they exist the note
       is posted on the open thread as SendVoiceBlock's plain path does.
    return SendVoiceBlock(
        this, audio, clip.clientMediaId, capturedAt, onDifferentCanonicalAnswer,
        clip.questionAskId, clip.clientMessageId, owner.userId, owner.authGeneration,
        backend.contexts.active.value?.key, backend.contexts.selectionVersion, askSendEpoch, text,
    )()
    */
    val thread = threadId ?: backend.ask.openRequestThread().id
    val media = backend.ask.uploadAudio(audio, "audio/mp4", clip.clientMediaId, capturedAt)
    backend.ask.sendVoice(thread, media.id, text, clip.clientMessageId)
    return media.id
}
