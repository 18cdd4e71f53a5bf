/*
 * Maps an HTTP-style method and path to one operation from TikramMessages.OPERATIONS and folds the
 * request into a single object body. find narrows operations by method and keeps the match with
 * the fewest captured parameters. route then applies the If-Match and Idempotency-Key rules for
 * that operation's key and adds path and declared query parameters as body fields, failing on any
 * collision. Maps keyed by a packed service and message id resolve incoming replies and pushes.
 */
package om.tikram.app.data.msg

import om.tikram.app.data.cmf.CmfBool
import om.tikram.app.data.cmf.CmfDouble
import om.tikram.app.data.cmf.CmfInt
import om.tikram.app.data.cmf.CmfObject
import om.tikram.app.data.cmf.CmfString
import om.tikram.app.data.cmf.CmfValue

/**
 * Routes an HTTP method and path to one allocated D-039 operation.
 */
object MsgRouter {
    /**
     * find queries this map with the upper-cased method, so a method with no operations yields an
     * empty candidate list rather than an error.
     */
    private val byMethod: Map<String, List<MsgOp>> =
        TikramMessages.OPERATIONS.groupBy { it.method }

    /** (service id, reply message id) → operation. */
    private val byIds: Map<Long, MsgOp> =
        TikramMessages.OPERATIONS.associateBy { ids(it.serviceId, it.replyMessageId) }

    /** (service id, message id) → server push. */
    private val pushes: Map<Long, MsgPush> =
        TikramMessages.PUSHES.associateBy { ids(it.serviceId, it.messageId) }

    /** No-invite POSTs that need If-Match, Idempotency-Key and matching body fields. */
    private val noInviteConditionalPosts = setOf(
        "POST /invite-rounds/{id}/try-again",
        "POST /no-invite-waits/{id}/keep-waiting",
        "POST /no-invite-waits/{id}/close-request",
    )

    /** Operations that accept an If-Match version. */
    private val conditionalOperations = noInviteConditionalPosts + setOf(
        "PUT /job-specs/{id}/location",
        "PUT /pro/business/capabilities",
    )

    /**
     * Packs service into the high 32 bits and message into the low 32; e.g. service 2, message 5
     * gives 2·2^32 + 5 = 8589934597.
     */
    private fun ids(service: Int, message: Int): Long =
        (service.toLong() shl 32) or message.toLong()

    /** The match with the fewest captured path parameters, the first one on ties. */
    fun find(method: String, path: String): Pair<MsgOp, Map<String, String>>? {
        val m = method.uppercase()
        // Pairs each operation whose path pattern matches with its captured parameters; preferring
        // fewer captures lets a literal segment beat an {id} placeholder on the same path.
        val candidates = byMethod[m].orEmpty()
            .mapNotNull { op -> op.match(path)?.let { op to it } }
        return candidates.minByOrNull { it.second.size }
    }

    /**
     * Builds the call for [method] [path], merging the path parameters and the
     * operation's declared query parameters ([MsgOp.queryParams]) into the
     * [body] object. Collisions and undeclared query parameters fail.
     */
    fun route(
        method: String,
        path: String,
        query: Map<String, Any?>,
        body: CmfValue?,
        idempotencyKey: String? = null,
        ifMatchVersion: Long? = null,
    ): RoutedCall {
        val (op, params) = find(method, path)
            ?: throw IllegalArgumentException(
                "no D-039 operation for $method /${path.trimStart('/')}",
            )
        // An If-Match version on any operation outside conditionalOperations is rejected, even
        // when the version itself is valid.
        if (ifMatchVersion != null && op.key !in conditionalOperations) {
            throw IllegalArgumentException("IfMatchVersion is not allocated for $op")
        }
        // A missing body counts as an empty object; any non-object body fails.
        val authored = when (body) {
            null -> CmfObject.EMPTY
            is CmfObject -> body
            else -> throw IllegalArgumentException("$op: a message body is an object")
        }
        // fields is the mutable copy that receives added entries, while authored keeps the
        // caller's original fields for the metadata checks below.
        val fields = authored.fields.toMutableMap()
        if (op.key in noInviteConditionalPosts) {
            // The version must fit a positive Int: 0, negatives and 2147483648 all fail.
            if (ifMatchVersion == null || ifMatchVersion !in 1L..Int.MAX_VALUE.toLong()) {
                throw IllegalArgumentException("No-invite action requires a positive If-Match version")
            }
            // Non-blank, at most 128 characters, visible ASCII only.
            if (idempotencyKey == null || idempotencyKey.isBlank() || idempotencyKey.length > 128 ||
                !idempotencyKey.all { it in '!'..'~' }
            ) {
                throw IllegalArgumentException("No-invite action requires a stable visible Idempotency-Key")
            }
            // runCatching turns a missing or mistyped field into null, which never equals the
            // non-null key, so the check fails with this message instead of another error.
            if (runCatching { authored.string("client_request_id") }.getOrNull() != idempotencyKey) {
                throw IllegalArgumentException("No-invite body client_request_id must match Idempotency-Key")
            }
            if (runCatching { authored.long_("expected_wait_revision") }.getOrNull() !=
                ifMatchVersion
            ) {
                throw IllegalArgumentException("No-invite body revision must match If-Match")
            }
            // Only the range is checked; the value is discarded.
            runCatching { authored.long_("expected_job_spec_version") }
                .getOrNull()
                ?.takeIf { it in 1L..Int.MAX_VALUE.toLong() }
                ?: throw IllegalArgumentException("No-invite action requires a positive expected_job_spec_version")
            if (op.key == "POST /invite-rounds/{id}/try-again" &&
                runCatching { authored.string("wait_id") }.getOrNull().isNullOrBlank()
            ) {
                throw IllegalArgumentException("No-invite retry requires the observed wait_id")
            }
        }
        if (op.key == "PUT /pro/business/capabilities") {
            val key = idempotencyKey?.takeIf { k ->
                k.isNotBlank() && k.length <= 128 && k.all { it in '!'..'~' }
            }
                ?: throw IllegalArgumentException("capability replacement needs a stable visible Idempotency-Key")
            // The Idempotency-Key is injected as client_request_id below, so a caller-supplied
            // field of that name is rejected rather than overwritten.
            if (fields.containsKey("client_request_id")) {
                throw IllegalArgumentException("client_request_id is message metadata, not a capability field")
            }
            fields["client_request_id"] = CmfString(key)
        }
        // Path parameters are added after client_request_id is injected, so a capture with that
        // name also collides.
        for ((name, value) in params) {
            if (fields.containsKey(name)) {
                throw IllegalArgumentException("$op: path parameter '$name' collides with a body field")
            }
            fields[name] = CmfString(value)
        }
        for ((name, value) in query) {
            // Null query values are dropped before the declared-name check, so an undeclared name
            // with a null value passes.
            value ?: continue
            if (name !in op.queryParams) {
                throw IllegalArgumentException("$op: '$name' is not a query parameter of this operation")
            }
            if (fields.containsKey(name)) {
                throw IllegalArgumentException("$op: query parameter '$name' collides with a body field")
            }
            // Only Int, Long, Boolean and Double keep their type; e.g. a Float 1.5f becomes
            // CmfString("1.5").
            fields[name] = when (value) {
                is Int, is Long -> CmfInt((value as Number).toLong())
                is Boolean -> CmfBool(value)
                is Double -> CmfDouble(value)
                else -> CmfString(value.toString())
            }
        }
        return RoutedCall(op, CmfObject(fields))
    }

    /**
     * Looks up the operation by the reply message id it answers, using the same packing as the
     * byIds keys.
     */
    fun replyOf(serviceId: Int, messageId: Int): MsgOp? = byIds[ids(serviceId, messageId)]

    fun pushOf(serviceId: Int, messageId: Int): MsgPush? = pushes[ids(serviceId, messageId)]
}
