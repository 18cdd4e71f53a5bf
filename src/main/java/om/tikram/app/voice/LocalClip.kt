package om.tikram.app.voice

/** A saved clip as the phone knows it: its id, when it was recorded, and whether it was sent. */
data class LocalClip(
    val id: String,
    val recordedAt: Long,
    val sent: Boolean,
)
