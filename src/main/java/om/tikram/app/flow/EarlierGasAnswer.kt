package om.tikram.app.flow

/** The customer's saved answer to the earlier-gas safety question. */
internal data class EarlierGasAnswer(
    val questionId: String,
    val code: String,
    val clientMessageId: String,
    /** Whether a send failed. */
    val failed: Boolean = false,
)
