/*
 * Immutable value pairing a home id with latitude and longitude coordinates.
 */
package om.tikram.app.flow

data class FinalLocationPreviewPin(
    val homeId: String,
    val latitude: Double,
    val longitude: Double,
)
