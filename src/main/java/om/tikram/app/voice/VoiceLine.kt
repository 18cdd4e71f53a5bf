package om.tikram.app.voice

/**
 * One Voice-Support line.
 *
 * [mediaId] is nullable: a line may come with no audio attached.
 */
data class VoiceLine(
    val messageId: String,
    val mediaId: String?,
    val transcript: String?,
    val transcriptStatus: String? = null,
    val translation: String?,
    val lang: String?,
    val playable: Boolean,
    val me: Boolean,
    val senderKind: String?,
    val senderLabel: String?,
    val sentAt: String?,
)
