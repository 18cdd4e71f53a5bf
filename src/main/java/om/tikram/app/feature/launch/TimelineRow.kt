package om.tikram.app.feature.launch

import androidx.compose.animation.core.Easing

/** One row of the timeline: an eased 0→1 over [start, end), held outside. */
class TimelineRow(
    val start: Int,
    val end: Int,
    private val easing: Easing,
) {
    fun at(t: Long): Float {
        if (t <= start) return 0f
        if (t >= end) return 1f
        // Only reached when start < t < end, so the divisor is never zero; bowl at 660 eases
        // 280/560.
        return easing.transform((t - start).toFloat() / (end - start))
    }
}
