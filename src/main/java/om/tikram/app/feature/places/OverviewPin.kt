package om.tikram.app.feature.places

/** One spot on the surroundings map. */
data class OverviewPin(val id: String, val lat: Double, val lng: Double)
