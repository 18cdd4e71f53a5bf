package om.tikram.app.data.msg

/**
 * One message in the registry.
 *
 * [replyMessageId] is the numeric id of the reply that answers this request.
 * [pathParams] are the `{name}` segments of [path]; [queryParams] are the
 * allowed query keys. [idempotencyKey] marks operations that carry an
 * idempotency key. [method] is a transport hint, not a wire value.
 */
class MsgOp(
    val key: String,
    val serviceId: Int,
    val messageId: Int,
    val replyMessageId: Int,
    val method: String,
    val path: String,
    val bearer: Boolean,
    val preRegistration: Boolean,
    val pathParams: List<String>,
    val queryParams: List<String>,
    val idempotencyKey: Boolean,
) {
    private val segments: List<String> = path.trim(*charArrayOf()).split(*charArrayOf())

    /**
     * Match a concrete [concretePath] against this path template. Returns the
     * `{name} -> value` captures, or null when the segment shape does not align.
     */
    fun match(concretePath: String): Map<String, String>? {
        val parts = concretePath.trim(*charArrayOf()).split(*charArrayOf())
        if (parts.size != segments.size) return null
        val captures = mutableMapOf<String, String>()
        for (i in parts.indices) {
            val segment = segments[i]
            when {
                segment.startsWith("{") && segment.endsWith("}") -> {
                    if (parts[i].isEmpty()) return null
                    captures[segment.substring(1, segment.length - 1)] = parts[i]
                }
                segment != parts[i] -> return null
            }
        }
        return captures
    }

    override fun toString(): String = "$key ($serviceId/$messageId)"
}
