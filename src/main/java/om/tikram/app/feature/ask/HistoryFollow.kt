package om.tikram.app.feature.ask

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Auto-follow for the thread list: stay glued to the bottom, but back off the
 * moment the user drags UP by more than [SLOP_PX] (so sub-slop jitter can't
 * unstick it). Following is re-enabled once the scroll position is back
 * within [SLOP_PX] of the maximum.
 */
internal class HistoryFollow(initial: Boolean = true) {
    /**
     * Snapshot state, so composables reading it recompose when following flips; only onScroll
     * changes it.
     */
    var following by mutableStateOf(initial)
        private set

    // Last seen scroll value; a plain field, not snapshot state.
    private var previous: Int? = null

    fun onScroll(value: Int, max: Int, dragging: Boolean) {
        // On the first call prev equals value, so no upward drag can be detected until a second
        // reading.
        val prev = previous ?: value
        // Compared only with the previous call: 100 to 91 unsticks, 100 to 92 does not.
        if (dragging && value < prev - SLOP_PX) {
            following = false
        } else if (value >= max - SLOP_PX) {
            // Inclusive, so with max 500 any value from 492 up re-enables following.
            following = true
        }
        previous = value
    }

    private companion object { const val SLOP_PX = 8 }
}
