package om.tikram.app.feature.places

/** A pin the viewer chose by putting it on the map. */
data class MapPin(val lat: Double, val lng: Double, val accuracyM: Int? = null)
