package om.tikram.app.feature.places

/**
 * A one-off pin with no Saved place behind it, carried inside [JobPlaceChoice.Once]. A Saved
 * choice carries only an id; this one carries the coordinates, label and optional area itself.
 */
data class OncePin(
    val lat: Double,
    val lng: Double,
    val label: String,
    val area: String?,
)
