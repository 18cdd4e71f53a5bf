package om.tikram.app.data.model

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

// The open/closed banner. PURE: a deterministic projection of the weekly
// block + closure overrides anchored at Muscat, computed from the given
// instant only.
//
// Weekday encoding: 0=Sunday … 6=Saturday, i.e. Calendar.DAY_OF_WEEK
// (1=Sun..7=Sat) minus one.

private const val MUSCAT_ZONE = "Asia/Muscat"

/**
 * Project [hours] at [nowMillis] (epoch millis). Returns null when there is
 * nothing honest to show — unconfirmed hours or hours that fail validation.
 *
 * Algorithm: evaluate "opening in effect" minute by minute from now and
 * report the first minute where the state toggles, formatted as "EEE HH:mm"
 * in Muscat time. The scan covers 8 days; with no toggle inside it, the
 * change time is null.
 */
fun projectMerchantHours(hours: MerchantHours, nowMillis: Long): MerchantHoursProjection? {
    if (!hours.confirmed || merchantHoursValidationError(hours) != null) return null
    val zone = TimeZone.getTimeZone(MUSCAT_ZONE)
    val cal = Calendar.getInstance(zone, Locale.US)
    cal.timeInMillis = nowMillis
    // Zero the seconds and millis so each one-minute scan step lands on a whole minute, and the
    // reported change time reads as an exact HH:mm.
    cal.set(Calendar.SECOND, 0)
    cal.set(Calendar.MILLISECOND, 0)
    val isOpenNow = scheduleOpenAt(hours, cal)
    val scan = cal.clone() as Calendar
    var opensAt: String? = null
    // 60 * 24 * 8 = 11520 steps: a full week plus one day, so a weekly toggle is found even when
    // it sits in a range crossing midnight.
    for (minute in 1..(60 * 24 * 8)) {
        scan.add(Calendar.MINUTE, 1)
        if (scheduleOpenAt(hours, scan) != isOpenNow) {
            val day = SimpleDateFormat("EEE HH:mm", Locale.US)
            // Without this, the change time would print in the device's default zone, not Muscat
            // time.
            day.timeZone = zone
            opensAt = day.format(Date(scan.timeInMillis))
            break
        }
    }
    return MerchantHoursProjection(isOpenNow, opensAt)
}

/**
 * Is the merchant's schedule ("opening in effect") open at [at]? A minute is
 * open when it falls inside a range of its own weekday OR inside a range of
 * the previous weekday whose close is before its open (midnight crossing). A
 * closure band wins over everything, checked by string date (lexicographic
 * works for zero-padded ISO dates).
 */
private fun scheduleOpenAt(hours: MerchantHours, at: Calendar): Boolean {
    if (hours.closures.isNotEmpty()) {
        // Calendar.MONTH is zero-based, hence the +1. Zero-padding keeps the string comparison
        // with closure dates in calendar order.
        val date = String.format(
            Locale.US,
            "%04d-%02d-%02d",
            at.get(Calendar.YEAR),
            at.get(Calendar.MONTH) + 1,
            at.get(Calendar.DAY_OF_MONTH),
        )
        // Both closure bounds are inclusive.
        if (hours.closures.any { date >= it.from && date <= it.to }) return false
    }
    val today = at.get(Calendar.DAY_OF_WEEK) - 1
    val minute = at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE)
    if (hours.weekly.firstOrNull { it.weekday == today }?.ranges?.any {
            rangeContains(it, minute)
        } == true
    ) return true
    // Sunday (0) maps back to Saturday (6).
    val yesterday = (today + 6) % 7
    return hours.weekly.firstOrNull { it.weekday == yesterday }?.ranges?.any {
        val open = minuteOfDay(it.open)
        val close = minuteOfDay(it.close)
        // A range that crossed midnight yesterday covers the minutes before its close. For
        // example, Monday 22:00–02:00 covers Tuesday 00:00–01:59.
        open != null && close != null && close < open && minute < close
    } == true
}

/** [minute] inside [range] on the range's own weekday. */
private fun rangeContains(range: MerchantHoursRange, minute: Int): Boolean {
    val open = minuteOfDay(range.open) ?: return false
    val close = minuteOfDay(range.close) ?: return false
    return when {
        close > open -> minute >= open && minute < close
        // Equal open and close gives an empty range.
        close < open -> minute >= open // midnight-crossing, its own weekday
        else -> false
    }
}

/** "HH:mm" → minute-of-day (0..1439); "24:00" → 1440; null when malformed. */
private fun minuteOfDay(value: String): Int? {
    // The fixed shape check rejects signs and spaces that toIntOrNull would otherwise accept.
    if (value.length != 5 || value[2] != ':' ||
        value[0] !in '0'..'9' || value[1] !in '0'..'9' ||
        value[3] !in '0'..'9' || value[4] !in '0'..'9'
    ) return null
    val hour = value.substring(0, 2).toIntOrNull() ?: return null
    val minute = value.substring(3, 5).toIntOrNull() ?: return null
    // "09:30" gives 570. A close of "24:00" gives 1440, so the range runs to the end of its own
    // day.
    if (minute > 59 || hour > 24 || (hour == 24 && minute != 0)) return null
    return hour * 60 + minute
}
