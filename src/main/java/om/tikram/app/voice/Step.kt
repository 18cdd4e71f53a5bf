package om.tikram.app.voice

/** The next state and what to do about it. */
data class Step(
    val state: VoiceState,
    val effects: List<VoiceEffect> = emptyList(),
)
