/*
 * Holds a year and month pair as a value with data-class equality.
 */
package om.tikram.app.feature.care

data class CarePickerMonth(val year: Int, val month: Int)
