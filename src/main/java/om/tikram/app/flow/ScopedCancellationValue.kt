/*
 * Pairs a value with a scope string; equality compares both.
 */
package om.tikram.app.flow

internal data class ScopedCancellationValue<T>(
    val scope: String,
    val value: T,
)
