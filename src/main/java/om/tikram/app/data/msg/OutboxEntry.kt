package om.tikram.app.data.msg

/** An unacked outbound frame with its operation key. */
class OutboxEntry(
    val seq: Long,
    val opKey: String,
    val frame: ByteArray,
    val sync: Boolean,
)
