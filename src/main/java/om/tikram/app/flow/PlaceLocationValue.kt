/*
 * Trimmed wilayat and area taken from an accepted suggestion.
 */
package om.tikram.app.flow

internal data class PlaceLocationValue(
    val wilayat: String,
    val area: String,
)
