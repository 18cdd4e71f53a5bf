package om.tikram.app.data.model

/**
 * The state of an open concern sheet: what it is about, the text typed so
 * far, and whether it was marked as danger.
 */
data class ConcernPayloadKey(
    val subject: ConcernSubject,
    val text: String,
    /** Marked as danger in the sheet. */
    val danger: Boolean,
)
