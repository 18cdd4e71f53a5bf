/*
 * Restores the feedback crash log using the given application context.
 */
package om.tikram.app.feature.feedback

import android.content.Context

internal fun restoreCrashLog(app: Context) = FeedbackCrashLog.restore(app)
