package om.tikram.app.flow

import om.tikram.app.data.api.TikramApiException

/**
 * Names the held-session error code once and turns the refusal into a [HeldRefusal] a screen can show.
 */
const val SESSION_HELD: String = "session_held"

/**
 * Reads [TikramApiException.details] defensively: any failure while reading `reason` is treated as
 * "reason absent".
 */
private fun TikramApiException.heldReason(): String? = runCatching {
    details?.string("reason")
}.getOrNull()

/**
 * Read as defensively as reason; a missing or unreadable `until` yields null, so OwnPhone names no
 * time.
 */
private fun TikramApiException.heldUntil(): String? = runCatching {
    details?.string("until")
}.getOrNull()

/**
 * Maps [error] to a [HeldRefusal], or null when it is not a [SESSION_HELD] refusal. When the body names
 * no known reason, [heldByResetElsewhere] decides between the two refusals.
 */
fun heldRefusal(error: Throwable, heldByResetElsewhere: Boolean): HeldRefusal? {
    val api = error as? TikramApiException ?: return null
    if (api.code != SESSION_HELD) return null
    // An absent or unknown reason falls back on the caller's flag; that OwnPhone fallback never
    // carries an `until`.
    return when (api.heldReason()) {
        "pin_reset" -> HeldRefusal.OtherPhone
        "pin_reset_cooling" -> HeldRefusal.OwnPhone(api.heldUntil())
        else -> if (heldByResetElsewhere) HeldRefusal.OtherPhone else HeldRefusal.OwnPhone(null)
    }
}
