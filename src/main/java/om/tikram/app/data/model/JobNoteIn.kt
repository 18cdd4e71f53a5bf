package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject
import om.tikram.app.data.cmf.cmfObject

/**
 * A chat post. [clientMessageId] is the client-generated id sent with the post.
 */
data class JobNoteIn(
    val clientMessageId: String,
    val kind: String,
    val text: String? = null,
    val mediaId: String? = null,
) {
    fun toCmf(): CmfObject = cmfObject {
        put("client_message_id", clientMessageId)
        put("kind", kind)
        // text and media_id are passed to put even when null, unlike room_id in
        // JobLocationSelection.
        put("text", text)
        put("media_id", mediaId)
    }
}
