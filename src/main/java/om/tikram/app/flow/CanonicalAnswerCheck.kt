package om.tikram.app.flow

/**
 * Data needed to check a sent answer against the canonical answer for the same
 * question, thread and scope.
 */
internal data class CanonicalAnswerCheck(
    val questionId: String,
    val clientMessageId: String,
    val turnId: String?,
    val threadId: String,
    val scope: PendingSend.Scope,
)
