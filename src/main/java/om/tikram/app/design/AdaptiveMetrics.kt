/*
 * Bundles text sizes in sp and layout dimensions in dp into one immutable value, with two
 * ready-made presets a caller can choose between.
 */
package om.tikram.app.design

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Text fields are TextUnit, so they follow the user's font scale; the Dp fields do not.
 */
data class AdaptiveMetrics(
    val bodySize: TextUnit,
    val secondarySize: TextUnit,
    val labelSize: TextUnit,
    val sectionTitleSize: TextUnit,
    val headlineSize: TextUnit,
    val priceSize: TextUnit,
    val touchTarget: Dp,
    val iconSize: Dp,
    val rowHeight: Dp,
    val panePadding: Dp,
    val gridGap: Dp,
) {
    companion object {
        /**
         * Baseline preset: 16sp body text and a 48dp touch target.
         */
        val Standard = AdaptiveMetrics(
            bodySize = 16.sp,
            secondarySize = 14.sp,
            labelSize = 12.sp,
            sectionTitleSize = 18.sp,
            headlineSize = 24.sp,
            priceSize = 22.sp,
            touchTarget = 48.dp,
            iconSize = 24.dp,
            rowHeight = 72.dp,
            panePadding = 24.dp,
            gridGap = 12.dp,
        )

        /**
         * Every value is larger than its Standard counterpart, e.g. touch target 48dp to 56dp and
         * row height 72dp to 84dp.
         */
        val Large = AdaptiveMetrics(
            bodySize = 18.sp,
            secondarySize = 15.sp,
            labelSize = 13.sp,
            sectionTitleSize = 20.sp,
            headlineSize = 28.sp,
            priceSize = 26.sp,
            touchTarget = 56.dp,
            iconSize = 28.dp,
            rowHeight = 84.dp,
            panePadding = 32.dp,
            gridGap = 16.dp,
        )
    }
}
