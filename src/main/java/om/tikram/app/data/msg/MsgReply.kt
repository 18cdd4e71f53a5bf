package om.tikram.app.data.msg

import om.tikram.app.data.cmf.CmfValue

/**
 * A decoded reply: the numeric [status] and the per-message [body].
 * The reply's header is not exposed.
 */
data class MsgReply(
    val status: Int,
    val body: CmfValue,
)
