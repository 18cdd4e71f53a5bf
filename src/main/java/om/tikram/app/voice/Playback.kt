package om.tikram.app.voice

/** The length and seek arithmetic shared by the recorder's clips and the player. */
object Playback {

    /**
     * A clip's length from the container's [meta] duration and the decoded [audioMs]: the longer
     * of the two, so neither an unreadable header nor a failed decode shortens the clip.
     */
    fun recordedMs(meta: Long?, audioMs: Long): Long = maxOf(meta ?: 0L, audioMs, 0L)

    /** The player's [reported] duration when it has one, else the length known from elsewhere. */
    fun spanMs(reported: Long, knownMs: Long): Long = if (reported > 0) reported else knownMs.coerceAtLeast(0)

    /** The head position for [fraction] of [span], clamped to the note. */
    fun seekToMs(fraction: Float, span: Long): Long =
        (fraction.coerceIn(0f, 1f) * span.coerceAtLeast(0)).toLong()
}
