/*
 * Pairs an optional Message, decoded through Message.fromCmf, with an optional turn id read from
 * turn_id.
 */
package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject

data class MessageAccepted(
    val message: Message?,
    val turnId: String?,
) {
    companion object {
        fun fromCmf(o: CmfObject): MessageAccepted = MessageAccepted(
            message = o.objOf("message", Message::fromCmf),
            turnId = o.string("turn_id"),
        )
    }
}
