/*
 * Pairs a card answer with its question and client message id; by default it starts thinking, not
 * failed, with no thread.
 */
package om.tikram.app.flow

import om.tikram.app.data.model.CardAnswer

data class OptimisticCardAnswer(
    val questionId: String,
    val label: String,
    val clientMessageId: String,
    val scope: PendingSend.Scope,
    val answer: CardAnswer,
    val threadId: String? = null,
    val thinking: Boolean = true,
    val failed: Boolean = false,
)
