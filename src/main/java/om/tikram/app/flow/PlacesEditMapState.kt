package om.tikram.app.flow

import om.tikram.app.feature.places.MapPin

/**
 * The slice of UI state the place-edit pin picker owns: the chosen pin, whether the pin was
 * changed, and which map pick is open.
 */
data class PlacesEditMapState(
    val pin: MapPin? = null,
    val pinChanged: Boolean = false,
    val picking: MapPick = MapPick.Closed,
)
