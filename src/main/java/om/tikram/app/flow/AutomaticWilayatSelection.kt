/*
 * Holds an automatically chosen wilayat and area; callers may omit town.
 */
package om.tikram.app.flow

data class AutomaticWilayatSelection(
    val wilayat: String,
    val area: String,
    val town: String = "",
)
