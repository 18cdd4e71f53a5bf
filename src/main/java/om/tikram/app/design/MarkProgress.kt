package om.tikram.app.design

/**
 * Progress of each part of the mark: the body is drawn on by arc length,
 * and each eye grows in place with its own alpha. See [drawMark].
 */
public data class MarkProgress(
    /** Drawn fraction of the body. */
    val bowl: Float,
    /** Grow of the right eye. */
    val eyeRight: Float,
    /** Grow of the left eye. */
    val eyeLeft: Float,
    /** Right eye's own alpha; defaults to its grow clamped to 0..1. */
    val eyeRightAlpha: Float = eyeRight.coerceIn(0f, 1f),
    /** Left eye's own alpha; defaults to its grow clamped to 0..1. */
    val eyeLeftAlpha: Float = eyeLeft.coerceIn(0f, 1f),
) {
    /**
     * Complete takes eye alphas of 1 from the defaults. Empty takes alphas of 0, so drawMark draws
     * nothing.
     */
    public companion object {
        public val Complete: MarkProgress = MarkProgress(1f, 1f, 1f)
        public val Empty: MarkProgress = MarkProgress(0f, 0f, 0f)
    }
}
