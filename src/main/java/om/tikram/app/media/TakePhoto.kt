package om.tikram.app.media

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.result.contract.ActivityResultContracts

/**
 * Runs the platform camera to take a photo into a pre-created [android.net.Uri] (see
 * [CaptureFiles.create]). Returns true once the camera saved the photo there.
 */
class TakePhoto : ActivityResultContracts.TakePicture() {
    /** The grant flags let the camera app write the pre-created URI. */
    override fun createIntent(context: Context, input: Uri): Intent =
        super.createIntent(context, input)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
}
