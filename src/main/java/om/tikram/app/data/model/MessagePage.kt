/*
 * Reads one page of message history from a CMF object, building each item with Message.fromCmf and
 * taking the last sequence number and next cursor.
 */
package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject

/** A page of message history. */
data class MessagePage(
    val items: List<Message>,
    val lastSeq: Long?,
    val nextCursor: String?,
) {
    companion object {
        fun fromCmf(o: CmfObject) = MessagePage(
            items = o.objects("items") { Message.fromCmf(it) },
            lastSeq = o.long_("last_seq"),
            nextCursor = o.string("next_cursor"),
        )
    }
}
