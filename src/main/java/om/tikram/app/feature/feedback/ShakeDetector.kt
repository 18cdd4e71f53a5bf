package om.tikram.app.feature.feedback

import kotlin.collections.ArrayDeque
import kotlin.math.sqrt

/**
 * Decides whether a stream of accelerometer samples is "shaken" — pure, so it can be tested without a `SensorManager`.
 * Call [sample] for every accelerometer reading in time order; it returns true once per shake.
 */
internal class ShakeDetector(
    private val thresholdG: Float = THRESHOLD_G,
    private val peaksNeeded: Int = PEAKS,
    private val windowMs: Long = WINDOW_MS,
    private val cooldownMs: Long = COOLDOWN_MS,
    private val minGapMs: Long = MIN_GAP_MS,
) {
    private val peaks = ArrayDeque<Long>()

    // Half of Long.MIN_VALUE, so `atMs - lastPeakMs` cannot overflow.
    private var lastPeakMs = Long.MIN_VALUE / 2
    /**
     * Starting far in the past lets the very first shake pass the cooldown.
     */
    private var firedAtMs = Long.MIN_VALUE / 2

    /** Feed one sample (`x`,`y`,`z` in m/s², `atMs` = event time in ms). True when this sample completes a fresh shake. */
    fun sample(atMs: Long, x: Float, y: Float, z: Float): Boolean {
        // Magnitude in multiples of gravity, so a device at rest reads about 1.0 whatever its
        // tilt; a jolt needs about 23.5 m/s² to reach 2.4.
        val g = sqrt((x * x + y * y + z * z).toDouble()).toFloat() / STANDARD_GRAVITY
        if (g < thresholdG) return false // below the jolt threshold — nothing to count
        if (atMs - lastPeakMs < minGapMs) return false // same jolt still going, not a new one
        lastPeakMs = atMs

        peaks.addLast(atMs)
        // Drops jolts older than the window: with jolts at 0, 400 and 1000 ms, the one at 0 is
        // gone (1000 > 900), leaving two.
        while (peaks.isNotEmpty() && atMs - peaks.first() > windowMs) peaks.removeFirst()
        if (peaks.size < peaksNeeded) return false // not enough jolts yet
        // Cleared before the cooldown check, so jolts during cooldown are used up and never carry
        // into the next shake.
        peaks.clear()

        if (atMs - firedAtMs < cooldownMs) return false // already fired recently
        firedAtMs = atMs
        return true
    }

    /** Forget all state, e.g. when listening resumes. */
    fun reset() {
        peaks.clear()
        lastPeakMs = Long.MIN_VALUE / 2
        firedAtMs = Long.MIN_VALUE / 2
    }

    internal companion object {
        /** Standard gravity in m/s². */
        const val STANDARD_GRAVITY = 9.80665f

        /** Magnitude, as a multiple of gravity, that counts as a jolt. */
        const val THRESHOLD_G = 2.4f

        /** How many distinct jolts make a shake. */
        const val PEAKS = 3

        /** All the jolts must land within a window this long. */
        const val WINDOW_MS = 900L

        /** A second shake within this long of the last is ignored. */
        const val COOLDOWN_MS = 2500L

        /** Samples this close together are the same jolt, not two. */
        const val MIN_GAP_MS = 80L
    }
}
