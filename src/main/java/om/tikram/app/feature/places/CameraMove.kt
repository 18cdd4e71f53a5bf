package om.tikram.app.feature.places

/**
 * A one-off ask to move the camera: "go here".
 *
 * [id] exists because the destination can legitimately be the SAME as a previous
 * one, and an unchanged value does not recompose. Give every destination its own
 * identity and doing it twice is no more trouble than doing it once.
 */
data class CameraMove(
    val id: Int,
    val lat: Double,
    val lng: Double,
    val zoom: Double,
)
