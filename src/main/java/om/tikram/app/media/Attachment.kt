package om.tikram.app.media

/** Bytes already on hand and ready to send, with their true type. */
class Attachment(
    val bytes: ByteArray,
    val mime: String,
    val kind: String,
    val durationMs: Long? = null,
    /** Gallery handle. */
    val localUri: String? = null,
) {
    /**
     * Decided by kind alone. The mime is not consulted.
     */
    val video get() = kind == AttachmentRules.VIDEO
}
