/*
 * Captures the activity's window as a bitmap, or returns null.
 */
package om.tikram.app.feature.feedback

import android.app.Activity
import android.graphics.Bitmap

internal suspend fun captureActivityScreenshot(activity: Activity): Bitmap? {
    return Screenshot.captureNow(activity.window)
}
