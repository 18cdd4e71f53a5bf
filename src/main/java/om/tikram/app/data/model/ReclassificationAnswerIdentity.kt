/*
 * Names one answer by question ask and message, with the revision defaulting to null.
 */
package om.tikram.app.data.model

data class ReclassificationAnswerIdentity(
    val questionAskId: String,
    val answerMessageId: String,
    val answerRevisionId: String? = null,
)
