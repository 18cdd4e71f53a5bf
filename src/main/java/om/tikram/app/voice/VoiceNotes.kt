package om.tikram.app.voice

import om.tikram.app.data.model.MediaUploadIn
import om.tikram.app.data.model.Message
import om.tikram.app.data.model.MessageIn

/**
 * Wire shapes for shipping a voice note: the upload declaration for the
 * audio and the `voice` message that references the uploaded media.
 */
internal object VoiceNotes {
    /** Message kind for voice notes. */
    const val KIND = "voice"

    /** Upload vocabulary for the audio behind a voice message. */
    const val PURPOSE = "message"
    /**
     * uploadIn declares these for every voice upload, together with PURPOSE. messageIn refers to
     * that upload only through its media id.
     */
    const val MEDIA_KIND = "audio"
    /**
     * This MIME type is fixed and sent in every declaration. It is not read from the recorded
     * file.
     */
    const val MIME = "audio/mp4"

    /** Longest transcript kept on a voice message. */
    const val MAX_TEXT = 4000

    /** Declaration for the audio upload behind the voice message. */
    fun uploadIn(
        clientMediaId: String,
        bytes: Long,
        sha256: String,
        capturedAt: String? = null,
    ) = MediaUploadIn(
        clientMediaId = clientMediaId,
        kind = MEDIA_KIND,
        mime = MIME,
        bytes = bytes,
        sha256 = sha256,
        purpose = PURPOSE,
        capturedAt = capturedAt,
    )

    /** The voice message: kind=voice, referencing the uploaded media.
     * `text` carries the trimmed transcript, capped at [MAX_TEXT]; blank or
     * null keeps just the audio. */
    fun messageIn(
        clientMessageId: String,
        mediaId: String,
        transcript: String?,
        clientSentAt: String? = null,
        questionAskId: String? = null,
    ) = MessageIn(
        clientMessageId = clientMessageId,
        kind = KIND,
        text = transcript?.trim()?.take(MAX_TEXT)?.ifBlank { null },
        mediaIds = listOf(mediaId),
        answerQuestionId = questionAskId,
        clientSentAt = clientSentAt,
    )

    /** True for voice-note messages. */
    fun isVoice(message: Message): Boolean = message.kind == KIND
}
