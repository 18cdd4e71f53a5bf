/*
 * Chooses an activity orientation from the device's smallest screen width in dp.
 */
package om.tikram.app

import android.content.pm.ActivityInfo

object ScreenOrientationPolicy {
    const val TABLET_SMALLEST_WIDTH_DP = 600

    fun requestedOrientation(smallestScreenWidthDp: Int): Int =
        if (smallestScreenWidthDp >= TABLET_SMALLEST_WIDTH_DP) {
            ActivityInfo.SCREEN_ORIENTATION_FULL_USER
        } else {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
}
