@file:JvmName("MerchantHoursKt")

package om.tikram.app.data.model

import java.time.LocalDate
import java.time.format.DateTimeParseException

/**
 * Why the hours cannot be saved, or null when they are sound.
 *
 * Weekdays must be exactly 0..6, each with at most 8 ranges of `HH:MM` times; a close may be
 * `24:00`. Open and close must differ; a range whose close is not after its open crosses midnight
 * into the next weekday. No two ranges may overlap on the same weekday. At most 100 closures, each
 * with `YYYY-MM-DD` endpoints, `to >= from`, a span of at most 366 days and a note of at most 120
 * characters; closures may neither overlap nor touch.
 */
fun merchantHoursValidationError(book: MerchantHours): MerchantHoursError? {
    // Minutes since midnight, e.g. "09:30" is 570; "24:00" is 1440, allowed only as a close.
    fun minuteOrNull(value: String, allowEndOfDay: Boolean): Int? {
        if (value.length != 5 || value[2] != ':') return null
        // Needed because toIntOrNull accepts a sign: "+1:30" would otherwise give 90.
        if (listOf(0, 1, 3, 4).any { value[it] !in '0'..'9' }) return null
        val hour = value.substring(0, 2).toIntOrNull() ?: return null
        val minute = value.substring(3, 5).toIntOrNull() ?: return null
        if (minute !in 0..59 || hour !in 0..24 || hour == 24 && !(allowEndOfDay && minute == 0)) return null
        return hour * 60 + minute
    }
    // Year 0000 and years longer than four digits are rejected.
    fun dateOrNull(value: String): LocalDate? = try {
        if (value.length != 10 || value.substring(0, 4).toIntOrNull() == 0) null else LocalDate.parse(value)
    } catch (e: DateTimeParseException) {
        null
    }

    // Equal sets plus size 7 mean each weekday appears once, so getValue below cannot fail.
    if (
        book.weekly.size != 7 || book.weekly.mapTo(HashSet()) { it.weekday } != (0..6).toSet()
    ) return MerchantHoursError.Weekly
    val byDay = book.weekly.associateBy { it.weekday }

    // Minute intervals per weekday; the part of a range after midnight belongs to the next weekday.
    val feedDay = List(7) { mutableListOf<Pair<Int, Int>>() }
    for (day in 0..6) {
        val ranges = byDay.getValue(day).ranges
        if (ranges.size > 8) return MerchantHoursError.Weekly
        for (range in ranges) {
            val open = minuteOrNull(range.open, false) ?: return MerchantHoursError.Weekly
            val close = minuteOrNull(range.close, true) ?: return MerchantHoursError.Weekly
            // Empty ranges are rejected.
            if (open == close || close == 0 && open == 0) return MerchantHoursError.Weekly
            if (close > open) {
                feedDay[day] += open to close
            } else {
                // 22:00–02:00 on weekday 6 adds 1320..1440 there and 0..120 to weekday 0.
                feedDay[day] += open to 1440
                if (close > 0) feedDay[(day + 1) % 7] += 0 to close
            }
        }
    }
    // Touching ranges such as 09:00–12:00 and 12:00–15:00 pass.
    if (feedDay.any { ranges ->
        ranges.sortedBy { it.first }.zipWithNext().any { (earlier, later) -> later.first < earlier.second }
    }) return MerchantHoursError.Weekly

    if (book.closures.size > 100) return MerchantHoursError.Closures
    val spans = mutableListOf<Pair<java.time.LocalDate, java.time.LocalDate>>()
    for (closure in book.closures) {
        val from = dateOrNull(closure.from) ?: return MerchantHoursError.Closures
        val to = dateOrNull(closure.to) ?: return MerchantHoursError.Closures
        if (to < from || to.toEpochDay() - from.toEpochDay() > 366) return MerchantHoursError.Closures
        // Counts code points of the untrimmed note.
        if (closure.note.codePointCount(0, closure.note.length) > 120) return MerchantHoursError.Closures
        spans += from to to
    }
    // A closure starting on the day the previous one ends is rejected.
    if (spans.sortedBy { it.first }.zipWithNext().any { (earlier, later) -> later.first <= earlier.second }
    ) return MerchantHoursError.Closures

    return null
}
