/*
 * Bundles text specs and dp sizes for two tablet window widths into fixed presets. Each text spec
 * starts from a SafetyV7Type base style, and all but one are passed through adaptiveTextSpec with
 * a width-specific sp argument. Because the constructor is private, Medium and Expanded are the
 * only instances.
 */
package om.tikram.app.design

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Tablet-only sizing for the medium and expanded window widths. */
class SafetyTabletSizes private constructor(
    val step: TextSpec,
    val chip: TextSpec,
    val eyebrow: TextSpec,
    val headline: TextSpec,
    val sub: TextSpec,
    val tile: Dp, //  pictogram tile
    val pictogram: Dp,
    val callMinHeight: Dp,
) {
    companion object {
        /**
         * Medium uses the base headline unchanged (30.sp) but adapts every other text spec.
         */
        val Medium =
            SafetyTabletSizes(
                step = SafetyV7Type.step.adaptiveTextSpec(18.sp),
                chip = SafetyV7Type.chip.adaptiveTextSpec(14.sp),
                eyebrow = SafetyV7Type.eyebrow.adaptiveTextSpec(13.sp),
                headline = SafetyV7Type.headline,
                sub = SafetyV7Type.sub.adaptiveTextSpec(16.sp),
                tile = 56.dp,
                pictogram = 36.dp,
                callMinHeight = 64.dp,
            )
        /**
         * Relative to Medium, Expanded raises each sp argument by 1 or 2, adds 8 dp to tile and
         * callMinHeight, and adds 6 dp to pictogram.
         */
        val Expanded =
            SafetyTabletSizes(
                step = SafetyV7Type.step.adaptiveTextSpec(20.sp),
                chip = SafetyV7Type.chip.adaptiveTextSpec(15.sp),
                eyebrow = SafetyV7Type.eyebrow.adaptiveTextSpec(14.sp),
                headline = SafetyV7Type.headline.adaptiveTextSpec(32.sp),
                sub = SafetyV7Type.sub.adaptiveTextSpec(17.sp),
                tile = 64.dp,
                pictogram = 42.dp,
                callMinHeight = 72.dp,
            )
    }
}
