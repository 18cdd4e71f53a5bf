/*
 * Immutable generic pair of a value and a Boolean changed flag, compared field by field.
 */
package om.tikram.app.data.net

data class Fetched<T>(
    val value: T,
    val changed: Boolean,
)
