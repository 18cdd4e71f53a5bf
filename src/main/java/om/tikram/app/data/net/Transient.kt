package om.tikram.app.data.net

import om.tikram.app.data.api.TikramApiException
import om.tikram.app.data.cmf.CmfException
import om.tikram.app.data.cmf.CmfObject
import om.tikram.app.data.cmf.CmfString
import om.tikram.app.data.cmf.CmfValue

/** Which failures are worth waiting out, which requests may be sent again, and how long to wait. */
object Transient {
    /**
     * Reads may always go again. A write only when the server can recognise the repeat: by its
     * idempotency key, or by a `client_…_id` the body carries.
     */
    fun safeToRepeat(method: String, body: CmfValue?, idempotencyKey: String?): Boolean = when {
        method.uppercase() == "GET" || method.uppercase() == "HEAD" -> true
        !idempotencyKey.isNullOrBlank() -> true
        else -> (body as? CmfObject)?.fields?.any { (name, value) ->
            name.startsWith("client_") && name.endsWith("_id") && value is CmfString && value.value.isNotBlank()
        } == true
    }

    /**
     * A lost or slow line, a timeout, a rate limit or a server fault. An identity change, a body
     * that cannot be read and every other answer of the server are final.
     */
    fun isTransient(e: Exception): Boolean = when (e) {
        is AuthIdentityChangedException -> false
        is TikramApiException -> e.retryable || e.status == 408 || e.status == 429 || e.status >= 500
        is CmfException -> false
        is java.io.IOException -> true
        else -> false
    }

    /** 1 s doubled per attempt, at most [WaitResume.CAP_MS]: attempt 1 waits 1 s, attempt 3 waits 4 s. */
    fun backoffMs(attempt: Int): Long =
        minOf(WaitResume.CAP_MS, 1_000L shl (attempt - 1).coerceIn(0, 15))
}
