package om.tikram.app.media

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.activity.result.contract.ActivityResultContracts

/**
 * Runs the platform camera to record a video into a pre-created [android.net.Uri], bounded by a
 * duration limit and a size limit. Returns true once the capture produced a video at the URI.
 */
class RecordVideo(
    private val maxSeconds: Int,
    private val maxBytes: Long,
) : ActivityResultContracts.CaptureVideo() {
    /**
     * The grant flags let the camera app write the pre-created URI. Quality 0 asks MediaStore for
     * low quality.
     */
    override fun createIntent(context: Context, input: Uri): Intent =
        super.createIntent(context, input)
            .putExtra(MediaStore.EXTRA_DURATION_LIMIT, maxSeconds)
            .putExtra(MediaStore.EXTRA_SIZE_LIMIT, maxBytes)
            .putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
}
