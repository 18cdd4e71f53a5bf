package om.tikram.app.voice

/**
 * The recorder's state, as one value.
 */
sealed interface VoiceState {
    /** The microphone can't be used. */
    data object MicOff : VoiceState

    data object Idle : VoiceState

    /** Pressed at [downAt]; recording has not started yet. */
    data class Arming(val downAt: Long) : VoiceState

    /**
     * Recording since [startedAt]. [pausedAt] and [pausedMs] keep paused
     * time out of [elapsed].
     */
    data class Recording(
        val mode: RecMode,
        val startedAt: Long,
        val slideDp: Float = 0f,
        val liftDp: Float = 0f,
        val pausedAt: Long? = null,
        val pausedMs: Long = 0,
    ) : VoiceState {
        val paused get() = pausedAt != null
        /**
         * Only hold recordings react to drag; any other mode never shows the hint or arms cancel.
         */
        val lockHint get() = mode == RecMode.Hold && liftDp >= VoiceRules.LOCK_HINT_DP
        /**
         * Arms at 48 dp, below the 56 dp floor of cancelDistance, so arming always comes before
         * the cancel.
         */
        val armed get() = mode == RecMode.Hold && slideDp >= VoiceRules.CANCEL_ARM_DP

        /**
         * A paused clock stops at pausedAt. Started 1,000, 2,000 ms already paused: at now 10,000
         * it gives 7,000; paused at 6,000 it stays 3,000.
         */
        fun elapsed(now: Long) = ((pausedAt ?: now) - startedAt - pausedMs).coerceAtLeast(0)
    }

    /** Finalising the recording. */
    data class Stopping(val cancel: Boolean, val limit: Boolean) : VoiceState

    data object Asking : VoiceState

    /** The clip exists; the transcript is on its way. */
    data class Transcribing(val clip: VoiceClip) : VoiceState

    /** The clip is ready to be reviewed. [autoSend] sends it without a tap. */
    data class Review(val clip: VoiceClip, val sendFailed: Boolean = false, val autoSend: Boolean = false) : VoiceState

    data class Sending(val clip: VoiceClip, val text: String, val immediate: Boolean = false) : VoiceState

    /** A cancelled recording that can still be undone. */
    data class Cancelled(
        val clip: VoiceClip?,
        val at: Long,
        val transcribe: Boolean = false,
        val sendOnUndo: Boolean = false,
    ) : VoiceState

    /** The take was too short to keep. */
    data class TooShort(val at: Long) : VoiceState

    data class Failed(val reason: FailReason, val at: Long) : VoiceState
}
