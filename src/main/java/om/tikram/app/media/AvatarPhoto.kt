/*
 * Turns a user photo into a small avatar JPEG in three steps that callers run in order. First,
 * clean() limits the input size and passes it through PhotoSanitizer. Then decode() turns the
 * cleaned bytes into a bitmap downsampled toward AvatarCrop.DECODE_EDGE, using ImageDecoder on
 * Android P and later and BitmapFactory with EXIF orientation otherwise. Finally, jpeg() crops a
 * square, scales it to a fixed edge, compresses it under a byte budget and strips the JPEG
 * metadata.
 */
package om.tikram.app.media

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.ImageDecoder
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.os.Build
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

/** Decodes, orients, crops, scales and re-encodes an avatar into a small JPEG. */
object AvatarPhoto {

    /**
     * Edge length in pixels of the square output.
     */
    private const val Target = 512
    private const val MaxOutputBytes = 512 * 1024
    private const val MaxInputBytes = 25 * 1024 * 1024

    /**
     * Cleans the user's photo through [PhotoSanitizer]. Null for an empty or oversized input, or when
     * the sanitizer rejects it.
     */
    fun clean(bytes: ByteArray): ByteArray? {
        // The 25 MiB input cap is checked before AttachmentRules.sniff sees the bytes.
        if (bytes.isEmpty() || bytes.size > MaxInputBytes) return null
        return PhotoSanitizer.clean(bytes, AttachmentRules.sniff(bytes))?.bytes
    }

    /** Decodes a cleaned image for cropping. Null if it cannot be decoded. */
    fun decode(bytes: ByteArray): Bitmap? {
        if (bytes.isEmpty()) return null
        // ImageDecoder's result is returned as is; only the BitmapFactory fallback gets the EXIF orientation applied.
        decodeModern(bytes)?.let { return it }
        val bitmap = decodeFactory(bytes) ?: return null
        return applyOrient(bitmap, JpegMetadata.orientation(bytes))
    }

    /** Crops [square] out of [bitmap], scales to 512px, and encodes a stripped JPEG. */
    fun jpeg(bitmap: Bitmap, square: PixelSquare): ByteArray {
        // The output canvas is always Target by Target, whatever the crop size. It is recycled in
        // finally, so only the encoded bytes outlive this call.
        val cropped = Bitmap.createBitmap(Target, Target, Bitmap.Config.ARGB_8888)
        return try {
            val source = Rect(square.x, square.y, square.x + square.size, square.y + square.size)
            // drawBitmap scales the source rectangle to fill the whole destination, so a 1024px
            // square is halved to 512px here.
            Canvas(cropped).drawBitmap(bitmap, source, Rect(0, 0, Target, Target), Paint(Paint.FILTER_BITMAP_FLAG))
            var encoded = compress(cropped)
            if (JpegMetadata.isJpeg(encoded)) {
                try {
                    // If strip throws IllegalArgumentException, the encoded bytes are returned
                    // without being stripped.
                    encoded = JpegMetadata.strip(encoded)
                } catch (e: IllegalArgumentException) {
                }
            }
            encoded
        } finally {
            cropped.recycle()
        }
    }

    private fun compress(bitmap: Bitmap): ByteArray {
        var quality = 85
        var result = ByteArray(0)
        // Qualities 85, 70, 55 and 40 are tried in turn, and the first result within 512 KiB is
        // returned. If none fits, the quality-40 bytes come back even though they are over the
        // budget. If compress fails on the first try, the result is an empty array.
        while (quality >= 40) {
            val out = ByteArrayOutputStream()
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)) break
            result = out.toByteArray()
            if (result.size <= MaxOutputBytes) return result
            quality -= 15
        }
        return result
    }

    private fun decodeModern(bytes: ByteArray): Bitmap? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return null
        return try {
            val source = ImageDecoder.createSource(ByteBuffer.wrap(bytes))
            ImageDecoder.decodeBitmap(source) { decoder, info, _ ->
                decoder.setTargetSampleSize(PhotoSanitizer.sampleSize(info.size.width, info.size.height, AvatarCrop.DECODE_EDGE))
                // The software allocator keeps the bitmap out of hardware memory, so jpeg() can
                // draw it onto a software Canvas.
                decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
            }
        } catch (e: Exception) {
            // A null result makes decode() fall back to BitmapFactory.
            null
        } catch (e: OutOfMemoryError) {
            null
        }
    }

    private fun decodeFactory(bytes: ByteArray): Bitmap? = try {
        // This bounds-only pass reads the dimensions without allocating any pixels. A non-positive
        // width or height means the data could not be read.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            null
        } else {
            val options = BitmapFactory.Options().apply {
                inSampleSize = PhotoSanitizer.sampleSize(bounds.outWidth, bounds.outHeight, AvatarCrop.DECODE_EDGE)
                inPreferredConfig = Bitmap.Config.ARGB_8888
            }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
        }
    } catch (e: Exception) {
        null
    } catch (e: OutOfMemoryError) {
        null
    }

    private fun applyOrient(bitmap: Bitmap, exif: Int): Bitmap {
        val ops = AvatarCrop.orientOps(exif)
        if (ops.isEmpty()) return bitmap
        val matrix = Matrix()
        ops.forEach { op ->
            when (op) {
                // The post* calls apply after earlier operations, so the order of orientOps
                // matters.
                AvatarCrop.OrientOp.Rotate90 -> matrix.postRotate(90f)
                AvatarCrop.OrientOp.Rotate180 -> matrix.postRotate(180f)
                AvatarCrop.OrientOp.Rotate270 -> matrix.postRotate(270f)
                AvatarCrop.OrientOp.FlipHorizontal -> matrix.postScale(-1f, 1f)
            }
        }
        val rotated = try {
            Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        } catch (e: Exception) {
            // If the transform fails, the original, unoriented bitmap is kept.
            return bitmap
        } catch (e: OutOfMemoryError) {
            return bitmap
        }
        // createBitmap may return the same instance, so the source is recycled only when a new
        // bitmap was made.
        if (rotated != bitmap) bitmap.recycle()
        return rotated
    }
}
