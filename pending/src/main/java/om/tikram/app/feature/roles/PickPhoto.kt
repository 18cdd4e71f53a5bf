/*
 * Reads a picked image off the main thread and stages it for cropping only if the current session
 * is still the account captured in owner. Null and empty results from readPickedBytes map to
 * different messages. isReadingPhoto is cleared on every exit path.
 */
package om.tikram.app.feature.roles

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import om.tikram.app.R
import om.tikram.app.flow.FlowModel
import om.tikram.app.flow.VerifiedPhotoOwner
import om.tikram.app.flow.isSameVerifiedPhotoOwner
import om.tikram.app.media.ProfilePhotoStore

/**
 * Read a picked image's bytes on the IO dispatcher and, if the session still
 * belongs to [owner], stage them for the crop round-trip. Failures are
 * reported on [model]; [isReadingPhoto] is cleared when done.
 */
private suspend fun pickPhoto(
    model: FlowModel,
    owner: VerifiedPhotoOwner,
    context: Context,
    uri: Uri,
    avatarStore: ProfilePhotoStore,
    cropBitmap: MutableState<Bitmap?>,
    cropOwner: MutableState<VerifiedPhotoOwner?>,
    cropUserScale: MutableFloatState,
    cropPanX: MutableFloatState,
    cropPanY: MutableFloatState,
    showCropSheet: MutableState<Boolean>,
    showAvatarChooser: MutableState<Boolean>,
    isReadingPhoto: MutableState<Boolean>
) {
    try {
    // readPickedBytes does blocking stream I/O, so it runs on the IO dispatcher.
    val bytes = withContext(Dispatchers.IO) { readPickedBytes(context, uri) }
    when {
        // Null is what the bounded read returns when the input exceeds 26214400 bytes.
        bytes == null -> failPhoto(model, R.string.rn_me_photo_too_big)
        // Empty covers a source that could not be opened.
        bytes.isEmpty() -> failPhoto(model, R.string.rn_me_photo_unreadable)
        else -> if (isSameVerifiedPhotoOwner(model.backend.session.state.value, owner)) {
            // If the session changed during the read, nothing is staged and no failure is
            // reported.
            stagePhoto(
                model = model,
                avatarStore = avatarStore,
                cropBitmap = cropBitmap,
                cropOwner = cropOwner,
                cropUserScale = cropUserScale,
                cropPanX = cropPanX,
                cropPanY = cropPanY,
                showCropSheet = showCropSheet,
                showAvatarChooser = showAvatarChooser,
                bytes = bytes,
                owner = owner
            )
        }
    }
    } catch (cause: CancellationException) {
        // Rethrown so cancellation propagates instead of being reported as unreadable.
        throw cause
    } catch (_: Exception) {
        // Any other failure, including one from staging, shows the unreadable message.
        failPhoto(model, R.string.rn_me_photo_unreadable)
    } finally {
        // Runs after success, failure and cancellation alike.
        isReadingPhoto.value = false
    }
}
