/*
 * Reads the whole stream behind a content URI into memory, and `use` closes the stream afterwards.
 */
package om.tikram.app.flow

import android.content.Context
import android.net.Uri

/**
 * Returns null when the resolver opens no stream for the URI.
 */
fun readPhotoBytes(context: Context, uri: Uri): ByteArray? =
    context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
