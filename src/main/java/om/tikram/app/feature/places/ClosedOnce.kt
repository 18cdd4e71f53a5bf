/*
 * Holds an optional area name and optional latitude and longitude.
 */
package om.tikram.app.feature.places

data class ClosedOnce(
    val area: String?,
    val lat: Double?,
    val lng: Double?,
)
