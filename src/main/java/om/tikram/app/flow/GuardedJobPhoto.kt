package om.tikram.app.flow

/**
 * Reads a job-site photo and uploads it only while [current] still holds.
 * [current] is checked again after each suspension, so a stale pick is
 * discarded. Returns the upload's result, or null when discarded.
 */
suspend fun <T> guardedJobPhoto(
    current: () -> Boolean,
    read: suspend () -> ByteArray?,
    upload: suspend (ByteArray) -> T,
): T? {
    if (!current()) return null
    // An empty or null read is discarded like a stale pick and never reaches upload.
    val bytes = read().takeIf { it != null && it.isNotEmpty() } ?: return null
    if (!current()) return null
    val result = upload(bytes)
    // The upload has already run by here; a change during it only drops the result and does not
    // undo the upload.
    return if (current()) result else null
}
