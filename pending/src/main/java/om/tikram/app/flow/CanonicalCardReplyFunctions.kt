/*
 * Works out the words to show for an answered question card, and remaps a pending card send once
 * the server accepts it. canonicalQuestionWords reads words from a text, voice or card-answer
 * message, but only when the message's card points at the given question. canonicalCardReply
 * rewrites the pending send and its optimistic bubble to the server's client id and decoded
 * answer. Both use the same rule: a don't-know or not-done flag wins over the chips, and its label
 * is kept only if it is non-blank and differs from the raw key.
 */
package om.tikram.app.flow

import om.tikram.app.data.model.CardAnswer
import om.tikram.app.data.model.Message
import om.tikram.app.data.model.MessageAccepted

/**
 * Label given to the optimistic answer when no chip label or localized words can be found.
 */
const val CANONICAL_ANSWER_PENDING: String = "…"

internal fun canonicalQuestionWords(
    message: Message,
    questionId: String,
    chipLabel: (String) -> String?,
): String? {
    // A message with no card or no question_ask_id fails this check too, since a null compared
    // with a non-null id is false. So even plain text yields null unless its card names the
    // question.
    if (message.card?.string("question_ask_id").equals(questionId, ignoreCase = true).not()) return null
    return when (message.kind) {
        "text" -> message.text?.trim()?.takeIf(String::isNotEmpty)
        "voice" ->
            message.transcript
                ?.words()
                ?: message.text?.trim()?.takeIf(String::isNotEmpty)
        "card_answer" -> {
            val card = message.card ?: return null
            val decoded = CardAnswer.fromCmf(card)
            when {
                // A label that is blank, or that equals the raw key itself, becomes null rather
                // than being shown.
                decoded.dontKnow == true ->
                    chipLabel("dont_know")?.trim()
                        ?.takeIf { it.isNotEmpty() && it != "dont_know" }
                decoded.notDone == true ->
                    chipLabel("not_done")?.trim()
                        ?.takeIf { it.isNotEmpty() && it != "not_done" }
                else -> localizedCardAnswerWords(card, chipLabels = chipLabel)
            }
        }
        else -> null
    }
}

/**
 * True only for a generic confirm card answered with exactly the single chip "no" and neither flag
 * set; chips ["no","yes"] give false.
 */
internal fun canonicalCorrectionMode(
    questionCardCode: String?,
    answer: CardAnswer,
): Boolean =
    questionCardCode == "QC.GENERIC.CONFIRM" &&
        answer.chips?.singleOrNull() == "no" &&
        answer.dontKnow != true &&
        answer.notDone != true

internal fun canonicalCardReply(
    pending: PendingSend.Card,
    optimistic: OptimisticCardAnswer?,
    accepted: MessageAccepted,
    chipLabel: (String) -> String?,
): CanonicalCardReply {
    // Each missing piece below returns the inputs unchanged.
    val message = accepted.message ?: return CanonicalCardReply(pending, optimistic)
    val serverClientId = message.clientMessageId ?: return CanonicalCardReply(pending, optimistic)
    // An echoed id equal to the pending one leaves nothing to remap.
    if (serverClientId == pending.clientMessageId) return CanonicalCardReply(pending, optimistic)
    val card = message.card ?: return CanonicalCardReply(pending, optimistic)
    val answer = CardAnswer.fromCmf(card)
    if (answer.questionAskId.equals(pending.questionId, ignoreCase = true).not()) {
        return CanonicalCardReply(pending, optimistic)
    }
    // The label falls back to the placeholder instead of staying null.
    val canonicalLabel = when {
        answer.dontKnow == true ->
            chipLabel("dont_know")?.trim()?.takeIf {
                it.isNotEmpty() && it != "dont_know"
            }
        answer.notDone == true ->
            chipLabel("not_done")?.trim()?.takeIf {
                it.isNotEmpty() && it != "not_done"
            }
        else -> localizedCardAnswerWords(card, chipLabels = chipLabel)
    } ?: CANONICAL_ANSWER_PENDING
    // A null optimistic answer stays null; otherwise it is marked sent, not failed, and takes the
    // pending send's thread.
    return CanonicalCardReply(
        pending = pending.copy(
            answer = answer,
            questionAskId = answer.questionAskId,
            clientMessageId = serverClientId,
        ),
        optimistic = optimistic?.copy(
            questionAskId = answer.questionAskId,
            label = canonicalLabel,
            clientMessageId = serverClientId,
            answer = answer,
            threadId = pending.threadId,
            sent = true,
            failed = false,
        ),
    )
}
