package om.tikram.app.voice

/**
 * Anything that can happen to the voice pipeline.
 *
 * User and recorder events carry the clock reading.
 */
sealed interface VoiceEvent {
    // ---- press, slide and release. [granted]/[deniedForGood] describe the
    // microphone permission as known at that moment.

    data class Down(
        val at: Long,
        val granted: Boolean = true,
        val deniedForGood: Boolean = false,
    ) : VoiceEvent
    /**
     * Both distances are in dp. Move carries no permission fields; only Down, Click and
     * RecordAgain report the permission.
     */
    data class Move(val at: Long, val towardStartDp: Float, val upDp: Float) : VoiceEvent
    data class Up(val at: Long) : VoiceEvent

    // ---- tap to start, tap to stop ----
    data class Click(
        val at: Long,
        val granted: Boolean = true,
        val deniedForGood: Boolean = false,
    ) : VoiceEvent
    data class Stop(val at: Long) : VoiceEvent

    // ---- the paused note ----
    data class Pause(val at: Long) : VoiceEvent
    data class Resume(val at: Long) : VoiceEvent
    data class Back(val at: Long) : VoiceEvent
    data class Bin(val at: Long) : VoiceEvent

    /**
     * These objects carry no data, so every Retranscribe equals every other, and likewise for the
     * rest.
     */
    data object Retranscribe : VoiceEvent
    data object Delete : VoiceEvent
    data object Undo : VoiceEvent
    data object Dismiss : VoiceEvent

    /** The recording was interrupted; [at] is the clock reading when it happened. */
    data class Interrupted(val at: Long) : VoiceEvent

    // ---- recorder reports ----
    /** [words] defaults to empty. */
    data class Stopped(val clip: VoiceClip?, val transcribe: Boolean, val at: Long, val words: String = "") : VoiceEvent
    /** The recorder failed; [reason] says why. */
    data class RecorderFailed(val reason: FailReason, val at: Long) : VoiceEvent

    /**
     * Transcribed carries no text; among these events only Stopped and Send carry words.
     */
    data object Transcribed : VoiceEvent

    // ---- sending ----
    data object CanonicalAnswerExists : VoiceEvent
    data object Allow : VoiceEvent
    data object SendFailed : VoiceEvent
    data object SendConsentCancelled : VoiceEvent
    data class Send(val text: String) : VoiceEvent
    data object Sent : VoiceEvent

    // ---- the microphone permission ----
    data class Permission(val granted: Boolean, val deniedForGood: Boolean) : VoiceEvent

    // ---- retake ----
    data class RecordAgain(
        val at: Long,
        val granted: Boolean = true,
        val deniedForGood: Boolean = false,
    ) : VoiceEvent

    /**
     * Data class equality compares [at], so two Ticks with the same clock reading are equal.
     */
    data class Tick(val at: Long) : VoiceEvent
}
