package om.tikram.app.feature.roles

import android.content.Context
import om.tikram.app.media.CaptureFiles

/**
 * Delete any leftover capture temp files.
 */
fun sweepCaptures(context: Context) = CaptureFiles.sweep(context)
