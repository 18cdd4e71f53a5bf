package om.tikram.app.feature.ask

/**
 * Restores the saved scroll position of one request and records new
 * positions as the user scrolls. A drag cancels any restore still pending.
 */
internal class RequestScrollKeeper(
    private val memory: HistoryScrollMemory?,
    private val key: String?,
) {
    private val saved = key?.let { memory?.get(it) }
    /**
     * True when nothing is saved or the saved spot was at the end.
     */
    val followAtOpen: Boolean = saved?.atEnd != false

    var pending: Int? = saved
        ?.takeIf { !it.atEnd && it.offset > 0 }
        ?.offset
        private set

    /** Returns the offset to scroll to, capped at [max]; the restore ends once [max] reaches it. */
    fun onLayout(max: Int): Int? {
        val target = pending ?: return null
        if (max <= 0) return null
        // Until max reaches the target, scroll to max and keep the restore pending.
        if (max >= target) pending = null
        return minOf(target, max)
    }

    fun onScroll(value: Int, max: Int, dragging: Boolean) {
        if (dragging) pending = null
        val k = key
        // Nothing is recorded while a restore is pending, so capped restore scrolls never replace
        // the saved spot.
        if (pending == null && k != null && memory != null && max > 0) {
            memory.put(
                k,
                HistoryScrollMemory.Spot(
                    offset = value,
                    atEnd = value >= max - END_SLOP_PX,
                ),
            )
        }
    }

    private companion object {
        const val END_SLOP_PX = 8
    }
}
