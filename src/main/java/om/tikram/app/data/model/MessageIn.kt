/*
 * Holds one outgoing chat message and turns it into a CMF object for sending. The init block
 * rejects invalid field combinations when the object is built. So toCmf only ever sees either a
 * bare answer continuation or a normal message.
 */
package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject
import om.tikram.app.data.cmf.cmfObject

/**
 * An outgoing message: one shared ask/follow-up shape, serialized by [toCmf].
 */
data class MessageIn(
    val clientMessageId: String,
    val kind: String,
    val text: String? = null,
    val mediaIds: List<String>? = null,
    val cardAnswer: CardAnswer? = null,
    /** The card ask being answered; sent as `question_ask_id`. */
    val answerQuestionId: String? = null,
    /** The message id the follow-up addresses; sent as `reply_to_id`. */
    val replyToId: String? = null,
    val clientSentAt: String? = null,
    val request: AskRequest? = null,
    val holdTurn: Boolean? = null,
    /** Only valid on a path-bearing new describe_start. */
    val equipment: EquipmentChoice? = null,
    /** The failed answer turn to continue; when set, only the identity fields are sent. */
    val continueTurnId: String? = null,
) {
    init {
        // A continuation must have a non-blank failed-turn id and a non-blank client message id,
        // because both are sent as identity fields.
        require(continueTurnId == null || (continueTurnId.isNotBlank() && clientMessageId.isNotBlank())) {
            "Answer continuation needs both saved IDs"
        }
        // With continueTurnId set, kind must be card_answer, text or voice, and every other
        // optional field must be null. For example, kind "voice" with text "hi" fails here.
        require(continueTurnId == null || (kind in setOf("card_answer", "text", "voice")
            && text == null && mediaIds == null && cardAnswer == null && answerQuestionId == null
            && replyToId == null && clientSentAt == null && request == null && holdTurn == null && equipment == null)) {
            "Answer continuation carries only the canonical identity and failed turn"
        }
        // Equipment needs kind describe_start and a request whose newRequest is true, whose
        // jobSpecId is null and whose problemPath is neither null nor blank.
        require(equipment == null || (kind == "describe_start" && request?.newRequest == true
            && request.jobSpecId == null && !request.problemPath.isNullOrBlank())) {
            "Equipment choice is only valid on a path-bearing new describe_start"
        }
    }

    fun toCmf(): CmfObject = cmfObject {
        // The continuation branch writes only the client id, request_id (the same value), kind and
        // the failed turn. It then returns early, so no request or content keys are written.
        if (continueTurnId != null) {
            put("client_message_id", clientMessageId)
            put("request_id", clientMessageId)
            put("kind", kind)
            put("continue_turn_id", continueTurnId)
            return@cmfObject
        }
        // The request fields come from the optional request; when it is absent, each is passed as
        // null.
        put("new_request", request?.newRequest)
        put("category", request?.category)
        put("job_spec_id", request?.jobSpecId)
        put("problem_path", request?.problemPath)
        put("client_message_id", clientMessageId)
        put("question_ask_id", answerQuestionId)
        // request_id reuses the client message id. It is written only for card answers or when
        // answering a card ask, for example kind text with answerQuestionId set.
        if (kind == "card_answer" || answerQuestionId != null) put("request_id", clientMessageId)
        put("kind", kind)
        put("text", text)
        putStrings("media_ids", mediaIds)
        put("card_answer", cardAnswer?.toCmf())
        put("reply_to_id", replyToId)
        put("client_sent_at", clientSentAt)
        put("hold_turn", holdTurn)
        put("equipment", equipment?.toCmf())
    }
}
