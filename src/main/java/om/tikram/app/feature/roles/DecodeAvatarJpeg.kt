package om.tikram.app.feature.roles

import android.graphics.Bitmap
import om.tikram.app.media.AvatarPhoto

/** Decode stored avatar JPEG bytes back into a bitmap for display. */
fun decodeAvatarJpeg(jpeg: ByteArray): Bitmap? = AvatarPhoto.decode(jpeg)
