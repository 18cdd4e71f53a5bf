/*
 * Describes an outgoing message still awaiting confirmation, in Text and Card forms that share a
 * thread id, client message id and Scope.
 */
package om.tikram.app.flow

import om.tikram.app.data.model.AskRequest
import om.tikram.app.data.model.CardAnswer

// A message the user sent that has not been confirmed yet, with its full body.
sealed class PendingSend {
    abstract val threadId: String
    abstract val clientMessageId: String
    abstract val scope: Scope

    /**
     * Scope bundles the owner, auth generation, context key and version, and request epoch
     * recorded with the send; data class equality compares all five.
     */
    data class Scope(
        val owner: String?,
        val authGeneration: Long,
        val contextKey: String?,
        val contextVersion: Long,
        val requestEpoch: Long
    )

    /**
     * The request and answerQuestionId fields default to null, so callers may leave them out.
     */
    data class Text(
        override val threadId: String,
        val text: String,
        val mediaIds: List<String>,
        val mediaKind: String,
        override val clientMessageId: String,
        val request: AskRequest? = null,
        val answerQuestionId: String? = null,
        override val scope: Scope
    ) : PendingSend()

    /**
     * Card carries a CardAnswer and questionId in place of text and media.
     */
    data class Card(
        override val threadId: String,
        val answer: CardAnswer,
        val questionId: String,
        override val clientMessageId: String,
        override val scope: Scope
    ) : PendingSend()
}
