/*
 * Picker helpers keep the chosen care month from falling before the current month, which comes
 * from today via MuscatClock, and turn the picked month into a date string; shouldNotify
 * separately gates reminders.
 */
package om.tikram.app.feature.care

private fun compareCareMonths(a: CarePickerMonth, b: CarePickerMonth): Int =
    compareValuesBy(a, b, CarePickerMonth::year, CarePickerMonth::month)

/**
 * A missing or earlier due month falls back to now, e.g. due March, today May seeds May.
 */
fun carePickerSeedMonth(dueOn: String?, today: String): CarePickerMonth {
    val now = CarePickerMonth(MuscatClock.year(today), MuscatClock.month(today))
    val seed = dueOn?.let { CarePickerMonth(MuscatClock.year(it), MuscatClock.month(it)) } ?: now
    return if (compareCareMonths(seed, now) < 0) now else seed
}

/**
 * Null once stepping back would pass the current month; January wraps to December of the prior
 * year.
 */
fun carePickerPreviousMonth(year: Int, month: Int, today: String): CarePickerMonth? {
    val previous = if (month == 1) CarePickerMonth(year - 1, 12) else CarePickerMonth(year, month - 1)
    val now = CarePickerMonth(MuscatClock.year(today), MuscatClock.month(today))
    return previous.takeIf { compareCareMonths(it, now) >= 0 }
}

fun carePickerNextMonth(year: Int, month: Int): CarePickerMonth =
    if (month == 12) CarePickerMonth(year + 1, 1) else CarePickerMonth(year, month + 1)

fun carePickerDate(year: Int, month: Int, today: String): String {
    val selected = CarePickerMonth(year, month)
    val now = CarePickerMonth(MuscatClock.year(today), MuscatClock.month(today))
    // Current or earlier months yield today itself.
    return if (compareCareMonths(selected, now) <= 0) today else MuscatClock.firstOfMonth(year, month)
}

fun carePickerResult(save: Boolean, year: Int, month: Int, today: String): String? {
    if (!save) return null
    return carePickerDate(year, month, today)
}

/**
 * notifiedFor equal to due blocks a repeat; worker calls only fire at hours 8 through 10.
 */
internal fun shouldNotify(row: CareRow, today: String, hour: Int, fromWorker: Boolean): Boolean {
    val due = row.dueOn ?: return false
    return row.optedIn &&
        due <= today &&
        row.notifiedFor != due &&
        hour >= 8 &&
        (!fromWorker || hour <= 10)
}
