package om.tikram.app.flow

import java.util.Calendar
import java.util.TimeZone

private val MUSCAT_ZONE: TimeZone = TimeZone.getTimeZone("Asia/Muscat")

/** Resolves the day part for instant epochMs in Asia/Muscat. */
// Band boundaries 05 / 12 / 17 on the 24-hour clock.
fun dayPartAt(epochMs: Long): DayPart {
    // The zone is fixed, so the device's own time zone never changes the result.
    val calendar = Calendar.getInstance(MUSCAT_ZONE).apply { timeInMillis = epochMs }
    // For example, 16:59 gives Afternoon and 17:00 gives Evening.
    return when (calendar.get(Calendar.HOUR_OF_DAY)) {
        in 0 until 5 -> DayPart.Night
        in 5 until 12 -> DayPart.Morning
        in 12 until 17 -> DayPart.Afternoon
        else -> DayPart.Evening
    }
}
