/*
 * Feeds today's date into each top-level month-picker function it forwards to.
 */
package om.tikram.app.feature.care

/**
 * today() runs again on every call, so a day change between picker steps is picked up.
 */
class CarePickerClock(private val today: () -> String) {

    fun seed(dueOn: String?) = carePickerSeedMonth(dueOn, today())

    fun previous(year: Int, month: Int) = carePickerPreviousMonth(year, month, today())

    fun date(year: Int, month: Int) = carePickerDate(year, month, today())

    fun result(save: Boolean, year: Int, month: Int) = carePickerResult(save, year, month, today())
}
