package om.tikram.app.flow

import java.security.MessageDigest
import om.tikram.app.data.model.Message

/** Normalises a question id so that comparisons ignore case. */
internal fun canonicalQuestionId(id: String): String = id.lowercase()

/** Keep one customer answer per question. The earliest sequence wins, with the
 * id as a tie-breaker. */
internal fun canonicalAnswers(messages: List<Message>): List<Message> {
    val seen = HashSet<String>()
    // Sorting first lets the earliest seq claim its question id.
    return messages.sortedWith(compareBy<Message> { it.seq }.thenBy { it.id }).filter { m ->
        val qid = if (m.kind == "card_answer" && m.senderKind == "customer") {
            m.card?.string("question_ask_id")?.takeIf { it.isNotBlank() }
        } else null
        // Other messages always pass. A later answer with the same lowercased id fails because add
        // returns false.
        qid == null || seen.add(canonicalQuestionId(qid))
    }
}

/** True when the message replies to one of the answer ids, or when its client
 * message id equals the UUID-formatted MD5 id derived from the question id. */
internal fun generatedAnswerEcho(message: Message, questionId: String, answerIds: Set<String>): Boolean {
    // With no answer ids, even a matching generated id returns false.
    if (answerIds.isEmpty()) return false
    if (message.replyToId != null && message.replyToId in answerIds) return true
    val md = MessageDigest.getInstance("MD5")
    val hex = md.digest("tikram.382.answer:${canonicalQuestionId(questionId)}".toByteArray())
        .joinToString("") { "%02x".format(it.toInt() and 0xff) }
    // The 32 hex digits are split 8-4-4-4-12.
    val generated = "${hex.substring(0, 8)}-${hex.substring(8, 12)}-${hex.substring(12, 16)}-${hex.substring(16, 20)}-${hex.substring(20)}"
    return message.clientMessageId?.equals(generated, ignoreCase = true) == true
}
