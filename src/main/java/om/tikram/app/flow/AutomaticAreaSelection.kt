/*
 * Holds an automatically chosen area, whose wilayat may be null.
 */
package om.tikram.app.flow

data class AutomaticAreaSelection(
    val wilayat: String?,
    val area: String,
)
