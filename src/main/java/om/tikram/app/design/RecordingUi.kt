package om.tikram.app.design

/** State for an active recording. */
data class RecordingUi(
    val kind: RecordingKind,
    val elapsedMs: Long,
    /** Waveform amplitude levels. */
    val levels: List<Float>,
    val armed: Boolean = false,
    val lockHint: Boolean = false,
    val paused: Boolean = false,
    /** Transcribed words; empty when there are none. */
    val words: String = "",
)
