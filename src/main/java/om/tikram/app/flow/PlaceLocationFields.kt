/*
 * Editor location fields, plus the values last filled in automatically.
 */
package om.tikram.app.flow

internal data class PlaceLocationFields(
    val wilayat: String? = null,
    val area: String = "",
    val automaticWilayat: String? = null,
    val automaticArea: String? = null,
)
