/*
 * Holds one chat message decoded from a CmfObject. The companion factory reads snake_case keys
 * into the camelCase fields and keeps the card as an undecoded CmfObject. It passes the nested
 * transcript and answer-turn objects to their own fromCmf factories.
 */
package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject

/**
 * Every field except id and seq is nullable or has a default. So a payload that lacks those keys
 * still builds, with nulls or an empty media list.
 */
data class Message(
    val id: String,
    val seq: Long,
    val clientMessageId: String?  = null,
    val sessionId: String?  = null,
    val jobId: String?  = null,
    val direction: String?  = null,
    val senderKind: String?  = null,
    val senderLabel: String?  = null,
    val channel: String?  = null,
    val kind: String?  = null,
    val text: String?  = null,
    val lang: String?  = null,
    val translation: String?  = null,
    val card: CmfObject?  = null,
    val mediaIds: List<String> = emptyList(),
    val priceBearing: Boolean?  = null,
    val status: String?  = null,
    val sentAt: String?  = null,
    val transcript: Transcript?  = null,
    val replyToId: String?  = null,
    val answerTurn: AnswerTurnStatus?  = null,
) {
    companion object {
        /**
         * Only id is read through reqString, and every other key is read as optional. When o.long
         * gives null for seq, the value falls back to 0L, so several such messages can share seq
         * 0.
         */
        fun fromCmf(o: CmfObject): Message = Message(
            id = o.reqString("id"),
            seq = o.long("seq") ?: 0L,
            clientMessageId = o.string("client_message_id"),
            sessionId = o.string("session_id"),
            jobId = o.string("job_id"),
            replyToId = o.string("reply_to_id"),
            direction = o.string("direction"),
            senderKind = o.string("sender_kind"),
            senderLabel = o.string("sender_label"),
            channel = o.string("channel"),
            kind = o.string("kind"),
            text = o.string("text"),
            lang = o.string("lang"),
            translation = o.string("translation"),
            card = o.obj("card"),
            mediaIds = o.strings("media_ids"),
            priceBearing = o.bool("price_bearing"),
            status = o.string("status"),
            sentAt = o.string("sent_at"),
            transcript = o.objOf("transcript", Transcript::fromCmf),
            answerTurn = o.objOf("answer_turn", AnswerTurnStatus::fromCmf),
        )
    }
}
