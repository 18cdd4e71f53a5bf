package om.tikram.app.voice

import om.tikram.app.data.model.Message
import om.tikram.app.design.WritingIndicator

/**
 * The one voice string the screen shows under a bubble, or `null` when there is
 * nothing to show.
 *
 * The transcript wins when it has words. Otherwise only the sender's own notes get
 * a line: [typeInstead] when transcription failed, [writing] while it is pending.
 */
fun voiceCaption(words: String?, status: String?, mine: Boolean, writing: String, typeInstead: String): String? =
    when {
        // A blank transcript counts as no words, so a note of only spaces still falls through to
        // the pending or failed line.
        !words.isNullOrBlank() -> words
        // Someone else's note shows only its words, never a status line.
        !mine                  -> null
        status == "failed"     -> typeInstead
        status == "pending"    -> writing
        else                   -> null
    }

/**
 * The indicator shown while a note's words are on their way.
 *
 * Only for the sender's own note with no words yet and a pending transcript;
 * still rather than animated when animations are off.
 */
fun writingIndicator(words: String?, status: String?, mine: Boolean, animationsOff: Boolean): WritingIndicator =
    when {
        !words.isNullOrBlank()   -> WritingIndicator.None
        // A failed or unknown status gets no indicator, though voiceCaption still shows
        // typeInstead for a failed one.
        !mine || status != "pending" -> WritingIndicator.None
        animationsOff            -> WritingIndicator.Still
        else                     -> WritingIndicator.Animated
    }

/**
 * Builds the [VoiceLine] for one message.
 *
 * The audio is offered only when [viewer] may play the sender's notes and the
 * message carries media.
 */
fun voiceLineOf(message: Message, viewer: Viewer, me: Boolean): VoiceLine {
    // A viewer who may play still gets playable = false when the message has no media.
    val playable = VoiceAccess.canPlay(viewer, message.senderKind) && message.mediaIds.isNotEmpty()
    val heard    = message.transcript

    // When there is no transcript, or its words() is null, non-blank message text stands in, and
    // the message's lang stands in for the language.
    return VoiceLine(
        messageId   = message.id,
        // No media id at all when the note may not be played.
        mediaId     = message.mediaIds.firstOrNull()?.takeIf { playable },
        transcript  = heard?.words() ?: message.text?.takeIf { it.isNotBlank() },
        transcriptStatus = heard?.status,
        translation = message.translation?.takeIf { it.isNotBlank() },
        lang        = heard?.language ?: message.lang,
        playable    = playable,
        me          = me,
        senderKind  = message.senderKind,
        senderLabel = message.senderLabel,
        sentAt      = message.sentAt,
    )
}
