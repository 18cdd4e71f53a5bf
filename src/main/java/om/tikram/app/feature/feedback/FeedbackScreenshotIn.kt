package om.tikram.app.feature.feedback

import om.tikram.app.data.cmf.CmfObject
import om.tikram.app.data.cmf.cmfObject

/**
 * Screenshot descriptor sent as a CMF object. The image bytes themselves are
 * not part of it.
 */
data class FeedbackScreenshotIn(
    /** MIME type, one of [MIME_PNG] / [MIME_JPEG]. */
    val mime: String,
    /** Byte count of the image. Cap: [MAX_BYTES]. */
    val bytes: Long,
    /** SHA-256 of the image bytes. */
    val sha256: String,
) {
    fun toCmf(): CmfObject = cmfObject {
        put("mime", mime)
        put("bytes", bytes)
        put("sha256", sha256)
    }

    companion object {
        const val MIME_PNG: String = "image/png"
        const val MIME_JPEG: String = "image/jpeg"
        /**
         * Upper bound for bytes: 5L * 1024 * 1024 = 5,242,880 bytes (5 MiB). Starting from a Long
         * literal keeps the product in Long.
         */
        const val MAX_BYTES: Long = 5L * 1024 * 1024
    }
}
