/*
 * Holds a label tied to one event within one thread, compared by value.
 */
package om.tikram.app.flow

data class OwedGasValveYes(
    val threadId: String,
    val eventId: String,
    val label: String,
)
