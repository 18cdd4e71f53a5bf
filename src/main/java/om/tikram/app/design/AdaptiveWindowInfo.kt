/*
 * Classifies a window's dp size into width and height classes, a navigation mode and a type band.
 * Size classes reported by the framework take precedence, but navigation mode and type band are
 * always worked out from the clamped raw dp values. The companion's thresholds are shared by the
 * fallback classification and these later checks. isWide and usesLargeType are read from the
 * stored classes rather than recomputed from the dimensions.
 */
package om.tikram.app.design

import androidx.window.core.layout.WindowHeightSizeClass
import androidx.window.core.layout.WindowWidthSizeClass

data class AdaptiveWindowInfo(
    val widthDp: Int,
    val heightDp: Int,
    val widthClass: WindowWidthClass,
    val heightClass: WindowHeightClass,
    val typeBand: AdaptiveTypeBand,
    val navigationMode: AdaptiveNavigationMode,
) {
    /**
     * True for both Medium and Expanded widths.
     */
    val isWide: Boolean get() = widthClass != WindowWidthClass.Compact
    val usesLargeType: Boolean get() = typeBand == AdaptiveTypeBand.Large

    companion object {
        const val MEDIUM_WIDTH_DP = 600
        const val MEDIUM_HEIGHT_DP = 480
        const val EXPANDED_WIDTH_DP = 840
        const val EXPANDED_HEIGHT_DP = 900
        const val DRAWER_WIDTH_DP = 1360
        const val LARGE_TYPE_SHORTEST_SIDE_DP = 960

        fun resolve(
            widthDp: Int,
            heightDp: Int,
            adaptiveWidthClass: WindowWidthSizeClass? = null,
            adaptiveHeightClass: WindowHeightSizeClass? = null,
        ): AdaptiveWindowInfo {
            // Negative dimensions are clamped to 0, so they classify as Compact and are stored as
            // 0.
            val safeWidth = widthDp.coerceAtLeast(0)
            val safeHeight = heightDp.coerceAtLeast(0)
            // A size class reported by the framework wins; raw dp thresholds are the fallback.
            val widthClass = when (adaptiveWidthClass) {
                WindowWidthSizeClass.COMPACT -> WindowWidthClass.Compact
                WindowWidthSizeClass.MEDIUM -> WindowWidthClass.Medium
                WindowWidthSizeClass.EXPANDED -> WindowWidthClass.Expanded
                null -> when {
                    safeWidth < MEDIUM_WIDTH_DP -> WindowWidthClass.Compact
                    safeWidth < EXPANDED_WIDTH_DP -> WindowWidthClass.Medium
                    else -> WindowWidthClass.Expanded
                }
                else -> error("Unsupported adaptive width class: $adaptiveWidthClass")
            }
            val heightClass = when (adaptiveHeightClass) {
                WindowHeightSizeClass.COMPACT -> WindowHeightClass.Compact
                WindowHeightSizeClass.MEDIUM -> WindowHeightClass.Medium
                WindowHeightSizeClass.EXPANDED -> WindowHeightClass.Expanded
                // Without a framework class, heights under 480dp are Compact, 480–899dp are Medium
                // and 900dp or more are Expanded.
                null -> when {
                    safeHeight < MEDIUM_HEIGHT_DP -> WindowHeightClass.Compact
                    safeHeight < EXPANDED_HEIGHT_DP -> WindowHeightClass.Medium
                    else -> WindowHeightClass.Expanded
                }
                else -> error("Unsupported adaptive height class: $adaptiveHeightClass")
            }
            // The drawer check runs first, so a window at least 1360×900dp gets a Drawer even if
            // the framework reports Compact width. For example, 1400×800dp fails the height test
            // and falls through to Rail or BottomBar by width class.
            val navigationMode = when {
                safeWidth >= DRAWER_WIDTH_DP && safeHeight >= EXPANDED_HEIGHT_DP ->
                    AdaptiveNavigationMode.Drawer
                widthClass == WindowWidthClass.Compact -> AdaptiveNavigationMode.BottomBar
                else -> AdaptiveNavigationMode.Rail
            }
            // The type band is Large only when the shorter side is at least 960dp: 1280×800 is
            // Standard, while 1024×1366 is Large.
            return AdaptiveWindowInfo(
                widthDp = safeWidth,
                heightDp = safeHeight,
                widthClass = widthClass,
                heightClass = heightClass,
                typeBand = if (minOf(safeWidth, safeHeight) >= LARGE_TYPE_SHORTEST_SIDE_DP) {
                    AdaptiveTypeBand.Large
                } else {
                    AdaptiveTypeBand.Standard
                },
                navigationMode = navigationMode,
            )
        }
    }
}
