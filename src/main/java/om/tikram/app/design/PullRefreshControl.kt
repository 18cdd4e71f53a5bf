package om.tikram.app.design

import kotlin.math.abs
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/**
 * Pure, platform-free math for a top pull-to-refresh: how a drag extends the
 * pull distance, what lifting the finger resolves to, and the damped offset
 * the content and indicator are drawn at.
 */
object PullRefreshControl {
    /** One step of a drag: the new bounded distance and how much of the raw
     *  pointer delta was actually consumed. */
    data class Pull(val distancePx: Float, val consumedY: Float)

    /** What lifting the finger resolves to: the state to rest at and whether
     *  the refresh actually fires (the threshold was passed). */
    data class Release(val distancePx: Float, val fire: Boolean)

    /**
     * How much of raw [deltaY] actually changes the pull distance.
     * No-op (consume 0, state untouched) while [refreshing] or for a zero
     * delta; otherwise the distance follows the delta but never drops below 0.
     */
    fun consume(distancePx: Float, deltaY: Float, refreshing: Boolean): Pull {
        if (refreshing || deltaY == 0f) return Pull(distancePx, 0f)
        val next = (distancePx + deltaY).coerceAtLeast(0f)
        /**
         * Consumed can be smaller than the delta when clamped at zero: distance 10 with delta -25
         * gives 0 and consumes only -10, leaving -15 unconsumed.
         */
        return Pull(next, next - distancePx)
    }

    /**
     * Lifting the finger. [distancePx] is the raw distance [consume] tracks; its
     * [visualOffset] is what must reach the threshold, not the raw value.
     * When it fires, the distance rests at the threshold divided by
     * [DRAG_FRACTION], whose [visualOffset] is exactly the threshold; it rests
     * at zero otherwise. While [refreshing] the distance is left as is.
     */
    fun release(distancePx: Float, thresholdPx: Float, refreshing: Boolean): Release {
        if (refreshing) return Release(distancePx, false)
        val fire = visualOffset(distancePx, thresholdPx) >= thresholdPx
        // With threshold 100 the rest distance is 200, whose visual offset is 0.5 × 200 = 100,
        // exactly the threshold.
        return Release(if (fire) thresholdPx / DRAG_FRACTION else 0f, fire)
    }

    /**
     * Content translation applied while a drag is in flight.
     * Up to the threshold it is [DRAG_FRACTION] times the raw distance; past
     * the threshold the excess x (in thresholds, clamped to 0..2) is damped as
     * x - x^2/4, so the offset tops out at twice the threshold.
     */
    fun visualOffset(distancePx: Float, thresholdPx: Float): Float {
        // A zero or negative threshold yields no offset and avoids dividing by zero below.
        if (thresholdPx <= 0f) return 0f
        val overshootPx = DRAG_FRACTION * distancePx
        if (overshootPx <= thresholdPx) return overshootPx
        // With threshold 100 and distance 400, overshoot is 200, raw is 1, bounded is 0.75, so the
        // offset is 175.
        val raw = (abs(overshootPx / thresholdPx) - 1f).coerceIn(0f, 2f)
        val bounded = raw - (raw * raw) / 4f
        return thresholdPx + bounded * thresholdPx
    }

    /**
     * Top inset for the indicator, in pixels. Rides the damped
     * [visualOffset] while pulling; once a refresh is in flight it holds at
     * least at the threshold.
     */
    fun indicatorOffset(distancePx: Float, thresholdPx: Float, refreshing: Boolean): Float {
        val offset = visualOffset(distancePx, thresholdPx)
        // Keeps the indicator visible at the threshold while refreshing after the distance
        // dropped.
        return if (refreshing && offset < thresholdPx) thresholdPx else offset
    }

    const val DRAG_FRACTION = 0.5f
}
