package om.tikram.app.flow

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import om.tikram.app.data.model.Window
import om.tikram.app.design.westernDigits

/**
 * Two hours: 2 × 3,600,000 ms = 7,200,000 ms.
 */
const val OFFER_WINDOW_MS = 2 * 3_600_000L

/** True for a lead in quote mode, or one that came without a price. */
fun leadOffersOwnPrice(mode: String?, priceBaisa: Long?): Boolean =
    mode == "quote" || priceBaisa == null

/**
 * Why a quoted price in baisa can't be sent: missing or not positive, or above
 * 10,000,000 baisa. Null when the price is fine.
 */
fun offerPriceProblem(baisa: Long?): OfferPriceProblem? = when {
    // Zero and negative prices count as unreadable, not as too high.
    baisa == null || baisa <= 0 -> OfferPriceProblem.Unreadable
    // Exactly 10,000,000 baisa is still accepted.
    baisa > 10_000_000L -> OfferPriceProblem.TooHigh
    else -> null
}

/**
 * Tidies a time while it is being typed: Western digits only, at most four, with a colon
 * after the first two once there are more than two.
 */
fun offerTimeTyping(raw: String): String {
    val digits = westernDigits(raw).filter { it.isDigit() }.take(4)
    // "0930" becomes "09:30", while "12" stays "12" until a third digit arrives.
    return if (digits.length > 2) "${digits.take(2)}:${digits.drop(2)}" else digits
}

/** "9:30" or "09:30", matched after the digits are made Western. */
private val CLOCK = Regex("""^(\d{1,2}):(\d{2})$""")

/**
 * The window starting at [hhmm] on the Muscat calendar day of [anchorMs], moved by
 * [dayOffset] days (0 is the same day, 1 the next) and lasting [OFFER_WINDOW_MS].
 * Null when [hhmm] isn't a valid clock time.
 */
fun earliestWindow(anchorMs: Long, dayOffset: Int, hhmm: String): Window? {
    val clock = CLOCK.matchEntire(westernDigits(hhmm.trim())) ?: return null
    val hour = clock.groupValues[1].toInt()
    val minute = clock.groupValues[2].toInt()
    // The pattern lets hours run to 99, so "25:00" is only rejected here.
    if (hour !in 0..23 || minute !in 0..59) return null

    val start = Calendar.getInstance(MUSCAT)
    start.timeInMillis = anchorMs
    start.set(Calendar.HOUR_OF_DAY, hour)
    start.set(Calendar.MINUTE, minute)
    start.set(Calendar.SECOND, 0)
    start.set(Calendar.MILLISECOND, 0)
    // The offset is applied after the clock time is set, so a late-evening anchor with "09:30" and
    // offset 1 gives 09:30 Muscat the next day.
    if (dayOffset != 0) start.add(Calendar.DATE, dayOffset)
    val startMs = start.timeInMillis

    // Muscat is UTC+4, so 09:30 Muscat is sent as 05:30Z.
    return Window(isoUtc(startMs), isoUtc(startMs + OFFER_WINDOW_MS))
}

/** Whether [window] has already begun; a start that can't be read counts as begun. */
fun windowIsPast(window: Window, nowMs: Long): Boolean =
    parseInstant(window.startAt)?.let { it < nowMs } ?: true

/**
 * The window this offer goes out for.
 *
 * When the lead brought its own [windows], [slot] picks one of them (kept in range).
 * Otherwise the window is built from [timeText] and [dayOffset] relative to [nowMs],
 * and is null when it can't be read or has already begun.
 */
fun chosenOfferWindow(
    windows: List<Window>,
    slot: Int,
    dayOffset: Int,
    timeText: String,
    nowMs: Long,
): Window? {
    // An out-of-range slot is clamped: -1 picks the first window, and 9 picks the last of three.
    if (windows.isNotEmpty()) return windows.getOrNull(slot.coerceIn(0, windows.lastIndex))
    // With offset 0, a time already gone today gives null rather than rolling to tomorrow.
    return earliestWindow(nowMs, dayOffset, timeText)?.takeUnless { windowIsPast(it, nowMs) }
}

/**
 * A new formatter is made on every call, since SimpleDateFormat holds mutable state.
 */
private fun isoUtc(epochMs: Long): String =
    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }.format(Date(epochMs))

private val MUSCAT: TimeZone = TimeZone.getTimeZone("Asia/Muscat")
