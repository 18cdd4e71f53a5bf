package om.tikram.app.voice

/**
 * Work the controller asks the platform to perform.
 */
sealed interface VoiceEffect {
    /** Begin recording. */
    data object StartRecorder : VoiceEffect

    /**
     * Freeze the in-progress recording without finalising it, so it can be
     * continued later.
     */
    data object PauseRecorder : VoiceEffect

    /** Continue a recording frozen by [PauseRecorder]. */
    data object ResumeRecorder : VoiceEffect

    /** Finalise the recording. */
    data object StopRecorder : VoiceEffect

    /** Abandon an in-progress recording without producing a clip. */
    data object DiscardRecorder : VoiceEffect

    /** Transcribe the recorded clip. */
    data class Transcribe(val clip: VoiceClip) : VoiceEffect

    /** Delete the clip's cache file. */
    data class DeleteClip(val clip: VoiceClip) : VoiceEffect

    /** Hand the transcribed text to the composer. */
    data class Send(val clip: VoiceClip, val text: String) : VoiceEffect

    /** Speak one of the fixed-vocabulary announcements. */
    data class Announce(val kind: Announcement) : VoiceEffect

    /** A fixed-vocabulary haptic tick. */
    data class Haptic(val kind: HapticKind) : VoiceEffect

    /** Ask for microphone permission. */
    data object RequestPermission : VoiceEffect
}
