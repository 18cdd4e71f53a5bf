package om.tikram.app.flow

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import om.tikram.app.data.model.Window

private const val DAY_MS = 86_400_000L
private const val HOUR_MS = 3_600_000L

// Muscat is UTC+4 all year.
private const val MUSCAT_OFFSET_MS = 4 * HOUR_MS

/**
 * Three alternative slots in Muscat time: tomorrow morning, tomorrow evening and the
 * morning of the day after.
 */
fun otherSlots(nowMs: Long): List<Window> {
    // Shifts to Muscat time, floors to midnight, shifts back. nowMs 73_800_000 (20:30 UTC) becomes
    // 88_200_000, floors to 86_400_000, giving 72_000_000, Muscat midnight.
    val dayStartMs = (nowMs + MUSCAT_OFFSET_MS).floorDiv(DAY_MS) * DAY_MS - MUSCAT_OFFSET_MS
    val tomorrow = dayStartMs + DAY_MS
    // Hours count from Muscat midnight, so 8 is 08:00 Muscat, 04:00 UTC.
    return listOf(
        window(tomorrow + 8 * HOUR_MS, tomorrow + 12 * HOUR_MS), // tomorrow, morning
        window(tomorrow + 16 * HOUR_MS, tomorrow + 20 * HOUR_MS), // tomorrow, evening
        window(tomorrow + DAY_MS + 8 * HOUR_MS, tomorrow + DAY_MS + 12 * HOUR_MS), // two days out, morning
    )
}

// Builds a window with both ends formatted as UTC timestamps.
private fun window(startMs: Long, endMs: Long) = Window(utc(startMs), utc(endMs))

private fun utc(ms: Long): String {
    // A new formatter per call, because SimpleDateFormat is not thread-safe.
    val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
    format.timeZone = TimeZone.getTimeZone("UTC")
    return format.format(Date(ms))
}
