package om.tikram.app.data.msg

/** One push message in the registry. */
class MsgPush(
    val key: String,
    val serviceId: Int,
    val messageId: Int,
    /** The schema name of the push body. */
    val bodySchema: String,
)
