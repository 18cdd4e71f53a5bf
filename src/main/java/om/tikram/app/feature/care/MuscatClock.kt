package om.tikram.app.feature.care

import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/**
 * Calendar helpers that always work in `Asia/Muscat` rather than the device's zone. The current
 * time is passed in as milliseconds.
 */
internal object MuscatClock {

    const val ZONE = "Asia/Muscat"

    /** Morning window, in Muscat hours. */
    const val MORNING_FROM = 8
    const val MORNING_UNTIL = 10

    /** Snooze length, in days. */
    const val SNOOZE_DAYS = 7

    private val zone = TimeZone.getTimeZone(ZONE)

    /** Today's Muscat calendar date as `yyyy-MM-dd`. */
    fun today(nowMs: Long = System.currentTimeMillis()): String = format(calendar(nowMs))

    /** Current hour 0–23 in Muscat. */
    fun hour(nowMs: Long = System.currentTimeMillis()): Int = calendar(nowMs).get(Calendar.HOUR_OF_DAY)

    /** Four-digit year of an ISO date (`yyyy-MM-dd`). */
    fun year(iso: String): Int = iso.substring(0, 4).toInt()

    /** Month 1–12 of an ISO date. */
    fun month(iso: String): Int = iso.substring(5, 7).toInt()

    /** First day of a year/month as an ISO date. */
    fun firstOfMonth(year: Int, month: Int): String = "%04d-%02d-01".format(Locale.US, year, month)

    /** [iso] shifted by [days] calendar days (negative goes back). */
    fun addDays(iso: String, days: Int): String {
        // Starting from noon keeps the result on the intended date across month and year ends:
        // addDays("2024-12-30", 3) gives "2025-01-02".
        val cal = calendarAt(iso)
        cal.add(Calendar.DATE, days)
        return format(cal)
    }

    /**
     * A new Calendar on every call, because Calendar is mutable and must not be shared across
     * threads.
     */
    private fun calendar(nowMs: Long): Calendar =
        Calendar.getInstance(zone, Locale.US).apply { timeInMillis = nowMs }

    // Noon of the given date, so day arithmetic never lands on a boundary.
    private fun calendarAt(iso: String): Calendar =
        Calendar.getInstance(zone, Locale.US).apply {
            set(year(iso), month(iso) - 1, iso.substring(8, 10).toInt(), 12, 0, 0)
            set(Calendar.MILLISECOND, 0)
        }

    /**
     * Locale.US keeps the digits ASCII, so year() and month() can read the result at fixed
     * offsets. Calendar.MONTH is zero-based, hence the +1.
     */
    private fun format(cal: Calendar): String =
        "%04d-%02d-%02d".format(
            Locale.US,
            cal.get(Calendar.YEAR),
            cal.get(Calendar.MONTH) + 1,
            cal.get(Calendar.DAY_OF_MONTH),
        )
}
