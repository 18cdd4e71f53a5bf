package om.tikram.app.voice

/** What [VoicePlayer] is doing: the note in hand ([key]) and where its head is. */
data class PlayState(
    val key: String? = null,
    val playing: Boolean = false,
    val loading: Boolean = false,
    val failed: Boolean = false,
    val positionMs: Long = 0,
    val durationMs: Long = 0,
) {
    /**
     * How far through the note [key] the head is, 0 to 1; 0 for any other note or when no
     * length is known. [knownMs] stands in while the player has no duration.
     */
    fun progressOf(key: String, knownMs: Long): Float {
        if (this.key != key) return 0f
        val span = Playback.spanMs(durationMs, knownMs)
        return if (span <= 0) 0f else (positionMs.toFloat() / span).coerceIn(0f, 1f)
    }
}
