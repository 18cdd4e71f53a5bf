package om.tikram.app.feature.roles

import android.content.Context
import android.net.Uri
import java.io.InputStream
import om.tikram.app.media.AttachmentRules

/**
 * Bytes of a picker URI, read through [AttachmentRules.readAtMost] with a
 * 25 MiB (26214400 bytes) limit. An empty array if the source can't be
 * opened; null from the bounded read when the input is over the limit.
 * Blocking I/O — call from an IO coroutine.
 */
internal fun readPickedBytes(context: android.content.Context, uri: Uri): ByteArray? {
    val stream: InputStream = try {
        context.contentResolver.openInputStream(uri)
    } catch (_: Exception) {
        // A thrown error and a null stream both become an empty array, which callers treat as
        // unreadable, unlike null, which means too big.
        null
    } ?: return ByteArray(0)
    // use closes the stream even when the bounded read throws.
    return stream.use { AttachmentRules.readAtMost(it, 26214400L) }
}
