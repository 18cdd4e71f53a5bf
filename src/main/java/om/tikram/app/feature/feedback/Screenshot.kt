package om.tikram.app.feature.feedback

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import android.view.Window
import androidx.annotation.RequiresApi
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import kotlin.coroutines.resume
import kotlin.math.max
import kotlin.math.roundToInt
import kotlinx.coroutines.suspendCancellableCoroutine
import om.tikram.app.data.session.Hex

/**
 * The app's own window, as JPEG bytes.
 *
 * Copying out of our own surface needs no capture permission and sees only this process.
 */
object Screenshot {
    const val JPEG_QUALITY = 82
    const val LONG_EDGE_PX = 1600

    /**
     * Captures [window]. [onDone] runs once with the bitmap or `null` when the
     * capture was not possible.
     */
    fun capture(window: Window, onDone: (Bitmap?) -> Unit) {
        val view = window.decorView
        val w = view.width
        val h = view.height
        // A window not yet laid out has zero size, and createBitmap rejects zero dimensions.
        if (w <= 0 || h <= 0) {
            onDone(null)
            return
        }
        // A full-window ARGB_8888 bitmap takes 4 bytes per pixel, about 10 MB at 1080x2400, so
        // allocation can fail.
        val bitmap = try {
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        } catch (_: OutOfMemoryError) {
            onDone(null)
            return
        }
        // PixelCopy from a Window needs API 26; the fallback draws the view hierarchy instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            PixelCopyApi26.copy(window, bitmap, onDone)
        } else {
            drawToBitmap(view, bitmap, onDone)
        }
    }

    /**
     * [capture] as a suspending value. Resumes with the same bitmap-or-null
     * [capture]'s callback receives.
     */
    suspend fun captureNow(window: Window): Bitmap? = suspendCancellableCoroutine { cont ->
        capture(window) { bitmap -> if (cont.isActive) cont.resume(bitmap) }
    }

    private fun drawToBitmap(view: android.view.View, bitmap: Bitmap, onDone: (Bitmap?) -> Unit) {
        try {
            view.draw(Canvas(bitmap))
            onDone(bitmap)
        } catch (_: Exception) {
            onDone(null)
        }
    }

    /** Downscaled JPEG bytes ready to upload. */
    fun encode(bitmap: Bitmap, longEdge: Int = LONG_EDGE_PX, quality: Int = JPEG_QUALITY): ByteArray {
        val scaled = scaled(bitmap, longEdge)
        val out = ByteArrayOutputStream(256 * 1024)
        scaled.compress(Bitmap.CompressFormat.JPEG, quality, out)
        // Only the scaled copy is recycled; the caller's bitmap stays usable.
        if (scaled !== bitmap) scaled.recycle()
        return out.toByteArray()
    }

    fun scaled(bitmap: Bitmap, longEdge: Int): Bitmap {
        val long = maxOf(bitmap.width, bitmap.height)
        if (long <= longEdge) return bitmap
        val ratio = longEdge.toFloat() / long
        // Example: 1080x2400 at 1600 gives ratio 0.667 and 720x1600. The max(1) stops thin images
        // from rounding to zero.
        val w = max(1, (bitmap.width * ratio).roundToInt())
        val h = max(1, (bitmap.height * ratio).roundToInt())
        return Bitmap.createScaledBitmap(bitmap, w, h, true)
    }

    /** Lowercase hex SHA-256 of [bytes]. */
    fun sha256Hex(bytes: ByteArray): String = Hex.encode(MessageDigest.getInstance("SHA-256").digest(bytes))

    @RequiresApi(Build.VERSION_CODES.O)
    private object PixelCopyApi26 {
        /** Copies the window's own pixels. */
        fun copy(window: Window, bitmap: Bitmap, onDone: (Bitmap?) -> Unit) {
            try {
                PixelCopy.request(
                    window,
                    bitmap,
                    { result -> onDone(if (result == PixelCopy.SUCCESS) bitmap else null) },
                    Handler(Looper.getMainLooper()),
                )
            } catch (_: IllegalArgumentException) {
                onDone(null)
            }
        }
    }
}
