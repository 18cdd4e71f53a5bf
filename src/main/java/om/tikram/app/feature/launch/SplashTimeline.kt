package om.tikram.app.feature.launch

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.LinearEasing
import om.tikram.app.design.TikramMotion
import om.tikram.app.design.fastOutSlowIn

/** The launch sequence timeline, progress ∈ 0..1. */
internal object SplashTimeline {
    /**
     * Equals MIN_ON_SCREEN and the end of loadFill, the latest row; landmarkErase finishes just
     * before it, at 2350.
     */
    const val END = 2400L

    /** Earliest the wordmark may finish — the full emblem + wordmark beat plays first. */
    const val MIN_ON_SCREEN = 2400L

    /**
     * Hard cap on how long the loading beat may delay leaving. After this the splash exits
     * regardless of loading — the app must never be held behind an unbounded load.
     */
    const val MAX_ON_SCREEN = 8000L

    /** How long to linger after loading completes, so the exit doesn't feel abrupt. */
    const val FINISH_AFTER_READY = 200L
    const val EXIT = 220L
    const val FALAJ_PERIOD = 6000L

    /** The bar fills to this fraction while the load runs and rests there until ready. */
    const val LOAD_HOLD = 0.92f

    val travel = TimelineRow(0, 350, TikramMotion.Easing.emphasizedDecelerate)
    /**
     * Starts 120 into travel's 350, so the two overlap for 230 rather than playing back to back.
     */
    val settle = TimelineRow(120, 350, TikramMotion.Easing.standard)
    val ground = TimelineRow(0, 400, TikramMotion.Easing.standard)

    private val decelerate = CubicBezierEasing(0.20f, 0.70f, 0.20f, 1f)
    val glow = TimelineRow(300, 1700, decelerate)
    val bowl = TimelineRow(380, 940, TikramMotion.Easing.fastOutSlowIn)
    val nuqtaRight = TimelineRow(860, 1100, TikramMotion.Easing.overshoot)
    /**
     * Alpha reaches full at 980, halfway through the 240-long overshoot in nuqtaRight.
     */
    val nuqtaRightAlpha = TimelineRow(860, 980, LinearEasing)
    /**
     * Lags the right dot by 80 in both of its rows.
     */
    val nuqtaLeft = TimelineRow(940, 1180, TikramMotion.Easing.overshoot)
    val nuqtaLeftAlpha = TimelineRow(940, 1060, LinearEasing)
    val halo1 = TimelineRow(880, 1780, decelerate)
    val halo2 = TimelineRow(1030, 1930, decelerate)
    val landmarkDraw = TimelineRow(950, 1750, TikramMotion.Easing.fastOutSlowIn)
    /**
     * Starts exactly where landmarkDraw ends, so the stroke turns straight from drawing into
     * erasing.
     */
    val landmarkErase = TimelineRow(1750, 2350, TikramMotion.Easing.fastOutSlowIn)
    val wordPrimary = TimelineRow(1150, 1650, decelerate)
    val wordSecondary = TimelineRow(1350, 1850, decelerate)
    val taglineRise = TimelineRow(1550, 2050, decelerate)

    private val cssEase = CubicBezierEasing(0.25f, 0.10f, 0.25f, 1f)

    /** Loading-bar track. */
    val loadTrack = TimelineRow(600, 900, cssEase)

    /** Loading-bar fill, holding until ready. */
    private val fillCurve = CubicBezierEasing(0.3f, 0.1f, 0.2f, 1f)
    val loadFill = TimelineRow(600, 2400, fillCurve)

    /** Easing for the logo exit. */
    val exitCurve: Easing = CubicBezierEasing(0.4f, 0f, 1f, 1f)

}
