package om.tikram.app.data.api

import java.io.IOException
import om.tikram.app.data.cmf.CmfObject

/**
 * A failed call into the Tikram backend.
 *
 * [code] is the structured error code so callers can branch on it. [message] is the server's
 * message. [details] carries optional extra values such as `attempts_left` or `retry_after_s`.
 */
class TikramApiException(
    val code: String,
    val status: Int,
    override val message: String,
    val field: String? = null,
    val details: CmfObject? = null,
    val retryAfterHeaderS: Int? = null,
    val retryable: Boolean = false,
) : IOException(message) {

    /** Remaining attempts, from `details.attempts_left`. */
    val attemptsLeft: Int? get() = runCatching { details?.int("attempts_left") }.getOrNull()

    /** Seconds until a retry is allowed (from `details.retry_after_s`, falling back to the Retry-After header). */
    val retryAfterS: Int? get() =
        runCatching { details?.int("retry_after_s") }.getOrNull() ?: retryAfterHeaderS
}
