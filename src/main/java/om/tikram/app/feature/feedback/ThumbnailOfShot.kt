package om.tikram.app.feature.feedback

import android.graphics.Bitmap
import androidx.compose.ui.graphics.ImageBitmap

/** The in-memory preview for a just-taken screenshot. */
internal fun thumbnailOfShot(shot: Bitmap): ImageBitmap = FeedbackCenter.thumbnailOf(shot)
