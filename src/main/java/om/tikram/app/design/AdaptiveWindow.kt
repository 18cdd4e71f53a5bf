/*
 * Turns the current configuration and the framework's window size classes into an
 * AdaptiveWindowInfo, then maps that info and measured content widths to layout choices: pane
 * count, column counts, a width cap and a set of text metrics. The default for
 * LocalAdaptiveWindowInfo resolves a 0×0 window, which gives Compact width and height, BottomBar
 * navigation and Standard type.
 */
package om.tikram.app.design

import androidx.compose.material3.adaptive.currentWindowAdaptiveInfo
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.TextUnit

val LocalAdaptiveWindowInfo = staticCompositionLocalOf { AdaptiveWindowInfo.resolve(0, 0) }

@Composable
fun rememberAdaptiveWindowInfo(): AdaptiveWindowInfo {
    val configuration = LocalConfiguration.current
    val adaptiveInfo = currentWindowAdaptiveInfo()
    return AdaptiveWindowInfo.resolve(
        widthDp = configuration.screenWidthDp,
        heightDp = configuration.screenHeightDp,
        adaptiveWidthClass = adaptiveInfo.windowSizeClass.windowWidthSizeClass,
        adaptiveHeightClass = adaptiveInfo.windowSizeClass.windowHeightSizeClass,
    )
}

/**
 * Large metrics follow the type band, not the width class, so an Expanded window with a shorter
 * side under 960dp still uses Standard metrics.
 */
val AdaptiveWindowInfo.metrics: AdaptiveMetrics
    get() = if (usesLargeType) AdaptiveMetrics.Large else AdaptiveMetrics.Standard

fun TextSpec.adaptiveTextSpec(size: TextUnit): TextSpec {
    val base = this
    // Line height and tracking scale with the ratio of the new size to the base size.
    val scale = size.value / base.size.value
    // A base of 16sp with line height 24sp, resized to 20sp, gives a scale of 1.25 and a line
    // height of 30sp.
    return TextSpec(
        base.family,
        base.weight,
        size,
        base.lineHeight * scale,
        base.trackingLatin * scale,
    )
}

/**
 * Both conditions must hold, so an Expanded window whose content is only 900dp wide stays
 * single-pane.
 */
fun adaptiveHomeUsesTwoPanes(window: AdaptiveWindowInfo, contentWidthDp: Int): Boolean =
    window.widthClass == WindowWidthClass.Expanded && contentWidthDp >= 945

/**
 * Compact windows get a fixed count whatever the width. Other windows fit one column per 114dp,
 * with a 10dp allowance: 900dp gives 910/114 = 7 columns, and 50dp gives 0, which is raised to 1.
 */
fun adaptiveHomeTileColumns(
    window: AdaptiveWindowInfo,
    contentWidthDp: Int,
    compactLargeFont: Boolean = false,
): Int = if (window.widthClass == WindowWidthClass.Compact) {
    if (compactLargeFont) 2 else 4
} else {
    ((contentWidthDp + 10) / 114).coerceAtLeast(1)
}

fun adaptiveCardColumns(contentWidthDp: Int): Int = if (contentWidthDp >= 640) 2 else 1

fun adaptiveProblemRowColumns(window: AdaptiveWindowInfo, paneWidthDp: Int): Int =
    if (window.widthClass == WindowWidthClass.Compact || paneWidthDp < 640) 1 else 2

fun adaptiveProblemUsesPreviewPane(window: AdaptiveWindowInfo, contentWidthDp: Int): Boolean =
    window.widthClass == WindowWidthClass.Expanded && contentWidthDp >= 936

/**
 * Null means no width cap on Compact windows.
 */
fun adaptiveSingleColumnMaxWidthDp(window: AdaptiveWindowInfo): Int? =
    if (window.widthClass == WindowWidthClass.Compact) null else 600
