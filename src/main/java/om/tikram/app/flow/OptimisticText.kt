package om.tikram.app.flow

/**
 * Shown before confirmation; failed marks a send that did not go through.
 */
data class OptimisticText(
    val clientMessageId: String,
    val text: String,
    val failed: Boolean = false,
    /** The question this text answers, if any. */
    val answerQuestionId: String? = null,
)
