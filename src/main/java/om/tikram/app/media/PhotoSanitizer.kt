package om.tikram.app.media

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.os.Build
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

/**
 * Produces a metadata-free copy of a photo.
 *
 * JPEGs have their metadata stripped without re-encoding. Other images, and JPEGs that cannot
 * be stripped, are decoded, down-scaled to at most [MAX_EDGE] and re-encoded as JPEG, which
 * discards metadata and any animation.
 */
object PhotoSanitizer {
    /** Longest edge of a re-encoded copy; larger photos are down-scaled. */
    const val MAX_EDGE = 2560
    private const val QUALITY = 90

    /** @return a clean photo, or null when the bytes are not a decodable image. */
    fun clean(bytes: ByteArray, declaredMime: String?): Attachment? {
        // The sniffed type wins over the declared one.
        val mime = AttachmentRules.sniff(bytes) ?: declaredMime
        // JPEG: drop metadata segments in place, keeping the original coding.
        if (mime == "image/jpeg" && JpegMetadata.isJpeg(bytes)) {
            return try {
                Attachment(JpegMetadata.strip(bytes), "image/jpeg", "image")
            } catch (_: IllegalArgumentException) {
                // A malformed marker stream falls back to a full re-encode.
                reencode(bytes)
            }
        }
        return reencode(bytes)
    }

    private fun reencode(bytes: ByteArray): Attachment? {
        val bitmap = decode(bytes) ?: return null
        try {
            // The initial buffer is half the input plus 1 KiB. For example, a 4,000,000-byte input
            // starts at 2,001,024 bytes.
            val out = ByteArrayOutputStream(bytes.size / 2 + 1024)
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, out)) return null
            return Attachment(out.toByteArray(), "image/jpeg", "image")
        } finally {
            // Pixel memory is released even when compress fails.
            bitmap.recycle()
        }
    }

    private fun decode(bytes: ByteArray): Bitmap? = try {
        if (Build.VERSION.SDK_INT >= 28) {
            val source = ImageDecoder.createSource(ByteBuffer.wrap(bytes))
            ImageDecoder.decodeBitmap(source) { decoder, info, _ ->
                decoder.setTargetSampleSize(sampleSize(info.size.width, info.size.height))
                // Software bitmap: safe (non-hardware) for Bitmap.compress().
                decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
            }
        } else {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // This bounds-only pass reads just the dimensions. For undecodable bytes, outWidth is
            // -1, the sample size stays 1, and the next decode returns null.
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            val opts = BitmapFactory.Options().apply {
                inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight)
            }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
        }
    } catch (_: Exception) {
        null
    } catch (_: OutOfMemoryError) {
        null
    }

    internal fun sampleSize(width: Int, height: Int, maxEdge: Int = MAX_EDGE): Int {
        var sample = 1
        val longest = maxOf(width, height)
        // The sample size is a power of two. For example, a 6000-pixel edge needs 4, since 6000/2
        // = 3000 is still over 2560, and gives a 1500-pixel edge.
        while (longest / sample > maxEdge) sample *= 2
        return sample
    }
}
