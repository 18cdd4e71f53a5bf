package om.tikram.app.voice

/** Voice input configuration. [cancelDp] is in density-independent pixels. */
data class VoiceConfig(
    val tapMode: Boolean = false,
    val cancelDp: Float = 96f,
)
