package om.tikram.app.voice

/**
 * Decides which local clips the retention sweep may delete. Kept pure so the
 * rule can be tested on its own; the sweep deletes the files, this only picks
 * their ids.
 */
object VoiceRetention {
    const val DAY_MS = 86_400_000L

    /**
     * Ids of clips that may be deleted: those recorded [keepDays] or more days
     * before [now], and, when [keepOnPhone] is off, those already sent.
     * Clips whose id is in [active] are never returned.
     */
    fun expired(
        clips: List<LocalClip>,
        now: Long,
        keepOnPhone: Boolean,
        keepDays: Int = VoiceRules.KEEP_DAYS,
        active: Set<String> = emptySet(),
    ): List<String> {
        // With the default 30 days the cutoff is now minus 2,592,000,000 ms; a clip recorded
        // exactly at the cutoff counts as expired.
        val cutoff = now - keepDays.toLong() * DAY_MS
        return clips.filter { c ->
            val lit = c.id in active
            // Checked first, so an active clip survives even when it is old or already sent.
            if (lit) false
            else when {
                // Older than the keep window.
                c.recordedAt <= cutoff -> true
                // Sent clips are not kept unless the user asked for it.
                !keepOnPhone && c.sent -> true
                else -> false
            }
        }.map { it.id }
    }
}
