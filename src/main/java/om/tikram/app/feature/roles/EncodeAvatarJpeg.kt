package om.tikram.app.feature.roles

import android.graphics.Bitmap
import om.tikram.app.media.AvatarPhoto
import om.tikram.app.media.PixelSquare

/**
 * Encode [bmp], cropped to [square], as avatar JPEG bytes. Blocking —
 * call from a background coroutine.
 */
fun encodeAvatarJpeg(bmp: Bitmap, square: PixelSquare): ByteArray? = AvatarPhoto.jpeg(bmp, square)
