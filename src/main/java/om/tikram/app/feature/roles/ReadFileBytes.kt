package om.tikram.app.feature.roles

import java.io.File

// MARK: - Crop round-trip

/**
 * Read a camera capture from its temp file and ALWAYS delete it.
 * Returns null when the file is over the 25 MiB cap (26214400 bytes).
 * Blocking I/O; call from an IO coroutine.
 */
internal fun readFileBytes(file: File): ByteArray? =
    try {
        // Length is checked first so an oversized file is never loaded, and finally still deletes
        // it.
        if (file.length() > 26214400L) null else file.readBytes()
    } finally {
        file.delete()
    }
