/*
 * Gives each Safety v7 text role a TextSpec built from a family key, a weight and two sp values.
 * SafetyTabletSizes adapts step, chip, eyebrow, headline and sub from these values for tablets.
 */
package om.tikram.app.design

import androidx.compose.ui.unit.sp

/** Text styles for the Safety v7 screens. */
object SafetyV7Type {
    /**
     * Only eyebrow passes trackingLatin, here set to 1f.
     */
    val eyebrow = TextSpec("display", 700, 12.sp, 16.sp, trackingLatin = 1f)
    val headline = TextSpec("display", 800, 30.sp, 32.sp)
    val headlineCompact = TextSpec("display", 800, 22.sp, 26.sp)
    val headlineCollapsed = TextSpec("display", 800, 18.sp, 22.sp)
    val sub = TextSpec("body", 500, 14.sp, 20.sp)
    val chip = TextSpec("display", 600, 13.sp, 18.sp)
    val step = TextSpec("body", 600, 17.sp, 22.sp)
    val call = TextSpec("display", 800, 24.sp, 28.sp)
    val callSub = TextSpec("body", 500, 13.sp, 16.sp)
    val safe = TextSpec("display", 700, 19.sp, 24.sp)
}
