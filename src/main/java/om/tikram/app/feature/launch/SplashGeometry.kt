package om.tikram.app.feature.launch

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times

/**
 * Splash layout in dp: the mark and wordmark group, the landmark strip and the
 * loading bar, placed from the window size and the system bar insets.
 */
class SplashGeometry(
    val width: Dp,
    val height: Dp,
    statusTop: Dp,
    navBottom: Dp,
    val compact: Boolean,
    primaryLine: Dp,
    secondaryLine: Dp,
    taglineLine: Dp?,
) {
    val markBox: Dp = if (compact) 144.dp else 192.dp

    /** The centre of the full height including both system bars, measured from below the status bar. */
    val iconCentreY: Dp = (height + statusTop + navBottom) / 2 - statusTop

    /**
     * With a height of 800 dp, the loading bar spans 749 to 752 dp.
     */
    val loadingBottom: Dp = height - LOADING_BOTTOM

    val loadingTop: Dp = loadingBottom - LOADING_HEIGHT

    /**
     * With a width of 360 dp, min(328, 340) gives 328 dp, so the strip is 123 dp tall.
     */
    val stripWidth: Dp = minOf(width - 2 * STRIP_MARGIN, STRIP_MAX_WIDTH)

    /** Keeps the landmark box's 320:120 aspect. */
    val stripHeight: Dp = stripWidth * 0.375f

    /** The strip sits above the loading bar. */
    val stripBottom: Dp = loadingTop - STRIP_GAP

    val stripTop: Dp = stripBottom - stripHeight

    val gap: Dp = if (compact) 12.dp else 20.dp
    /**
     * The tagline's 12 dp spacing is added only when a tagline is present.
     */
    val groupHeight: Dp = markBox + gap + primaryLine + 2.dp + secondaryLine +
        if (taglineLine != null) 12.dp + taglineLine else 0.dp

    /** The group takes [GROUP_BIAS] of the free space above the strip as its top offset, never negative. */
    val groupTop: Dp = ((stripTop - groupHeight) * GROUP_BIAS).coerceAtLeast(0.dp)

    /**
     * With the examples above, the strip top is 598 dp; a 266 dp group leaves 332 dp, so groupTop
     * is 232.4 dp.
     */
    val markCentreY: Dp = groupTop + markBox / 2

    val wordTop: Dp = groupTop + markBox + gap

    companion object {
        const val GROUP_BIAS = 0.7f

        val SYSTEM_ICON_BOX: Dp = 288.dp

        /** Distance of the loading bar's bottom edge from the bottom of the window. */
        val LOADING_BOTTOM: Dp = 48.dp

        val LOADING_HEIGHT: Dp = 3.dp

        val LOADING_MARGIN: Dp = 60.dp

        /** Horizontal margin on each side of the strip. */
        val STRIP_MARGIN: Dp = 16.dp

        val STRIP_MAX_WIDTH: Dp = 340.dp

        /** Space between the strip and the loading bar. */
        val STRIP_GAP: Dp = 28.dp
    }
}
