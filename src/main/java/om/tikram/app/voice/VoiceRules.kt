package om.tikram.app.voice

import kotlin.math.min

/**
 * Every number the recorder lives by, in one file.
 */
object VoiceRules {
    /** How long a press must be held before recording starts. */
    const val HOLD_START_MS = 120L

    // ── Time ─────────────────────────────────────────────────────────────
    /** Longest clip. */
    const val MAX_MS = 120_000L

    /** Shortest clip; anything shorter counts as too short. */
    const val MIN_MS = 1_000L

    /** When the time-limit warning comes. */
    const val WARN_MS = 105_000L

    /** Days a clip is kept on the phone; the default for [VoiceRetention.expired]. */
    const val KEEP_DAYS = 30

    /** Number of too-short takes before the hint is shown. */
    const val TOO_SHORT_HINT_AFTER = 3

    // ── Distances ───────────────────────────────────────────────────────
    /** Share of the bar width a slide must cover to cancel; see [cancelDistance]. */
    const val CANCEL_BAR_FRACTION = 0.40f

    /** Slide distance at which a hold recording is armed to cancel. */
    const val CANCEL_ARM_DP = 48f

    /** Lift distance that locks a hold recording. */
    const val LOCK_DP = 72f

    /** Lift distance at which the lock hint shows. */
    const val LOCK_HINT_DP = 24f

    /** Slide distance to cancel when the bar width is unknown, and the cap of [cancelDistance]. */
    const val CANCEL_DP = 96f

    /** Bars in the waveform strip. */
    const val BARS = 24

    /** Horizontal drag measured toward the start edge, for either layout direction. */
    fun towardStart(dxDp: Float, rtl: Boolean): Float = if (rtl) dxDp else -dxDp

    /**
     * Slide needed to cancel: [CANCEL_BAR_FRACTION] of the bar, at most
     * [CANCEL_DP] and at least 56 dp; [CANCEL_DP] when the width is unknown.
     */
    fun cancelDistance(barWidthDp: Float?): Float =
        if (barWidthDp == null || barWidthDp <= 0f) CANCEL_DP
        else min(CANCEL_DP, barWidthDp * CANCEL_BAR_FRACTION).coerceAtLeast(56f)
}
