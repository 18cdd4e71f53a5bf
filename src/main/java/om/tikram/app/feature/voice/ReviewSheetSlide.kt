package om.tikram.app.feature.voice

/**
 * How the review sheet follows a drag and whether letting go dismisses it.
 */
object ReviewSheetSlide {

    /** Dismiss distance, in dp. */
    const val DISMISS_DP = 96f

    /** Share of the threshold a fast fling must travel to dismiss. */
    const val FLING_FRACTION = 0.35f

    /** Enough velocity to count as a fling, in px/s. */
    const val FLING_PX_PER_S = 1_800f

    /**
     * Follow the finger, never above the resting position. Nothing moves while sending
     * or when the drag did not move.
     */
    fun move(offsetPx: Float, deltaY: Float, sending: Boolean): Move =
        if (sending || deltaY == 0f) Move(offsetPx, 0f)
        else {
            // Clamping at zero stops an upward drag past rest: offset 10, delta -30 gives 0.
            val next = (offsetPx + deltaY).coerceAtLeast(0f)
            // Consumed is the actual movement: offset 10, delta -30 consumes -10, leaving -20
            // unused.
            Move(next, next - offsetPx)
        }

    /**
     * On release: dismiss once past the threshold, or on a fast fling past
     * [FLING_FRACTION] of it. Never while sending.
     */
    fun dismisses(offsetPx: Float, thresholdPx: Float, velocityY: Float, sending: Boolean): Boolean =
        !sending && thresholdPx > 0f && offsetPx > 0f && (
            offsetPx >= thresholdPx ||
                (offsetPx >= FLING_FRACTION * thresholdPx && velocityY >= FLING_PX_PER_S)
            )

    /** What one drag event did. [consumedY] is the part of the delta that was used. */
    data class Move(val offsetPx: Float, val consumedY: Float)
}
