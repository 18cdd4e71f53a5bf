package om.tikram.app.data.repo

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

import kotlinx.coroutines.flow.MutableStateFlow

import om.tikram.app.data.api.TikramApiException
import om.tikram.app.data.msg.AccountSwitchState

/** Account-switch state for implementations that never switch accounts. */
internal val noAccountSwitch: MutableStateFlow<AccountSwitchState> = MutableStateFlow(AccountSwitchState.Ready)

/** Shape of a thrown error when a capability isn't wired yet — surfaces
 *  like a real API error. */
fun notSupported(what: String): TikramApiException =
    TikramApiException("not_found", 404, "Not available: $what")

/** A fresh client-side id for an optimistic local record. */
fun newId(): String = UUID.randomUUID().toString()

/** Current UTC timestamp, `2026-01-01T00:00:00Z` shape. */
fun nowUtc(): String {
    // A fresh formatter on every call, since SimpleDateFormat is not thread-safe. Locale.ROOT
    // keeps ASCII digits on any device locale. The 'Z' is literal text, so the zone must be UTC
    // for it to hold.
    val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT).apply { timeZone = TimeZone.getTimeZone("UTC") }
    return fmt.format(Date())
}
