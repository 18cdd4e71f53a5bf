package om.tikram.app.voice

import java.io.File

/**
 * Writes fetched clip bytes into the captured owner's store cache under
 * [mediaId] and returns the cached file, or null once that store is retired.
 */
internal fun writeFetchedFile(captured: Pair<VoiceController.VoiceOwner, VoiceStore>, mediaId: String, bytes: ByteArray): File? {
    // Writes into the captured store even if the bound owner has since changed.
    return captured.second.writeCached(mediaId, bytes)
}
