package om.tikram.app.flow

/**
 * A line to put in front of the user, held as a string resource or plain text plus
 * format arguments rather than as resolved text.
 */
data class Notice(
    val res: Int? = null,
    val text: String? = null,
    val args: List<String> = emptyList(),
)
