package om.tikram.app.voice

/** A recorded voice note. */
data class VoiceClip(
    val id: String,
    val path: String,
    val durationMs: Long,
    /** Waveform bars, ready to draw. */
    val bars: List<Float>,
    val limitReached: Boolean = false,
)
