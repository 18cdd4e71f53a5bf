package om.tikram.app.feature.places

/**
 * A home the final-location card offers: its id and the name shown on its tile.
 */
data class LocationOption(
    val id: String,
    val label: String,
)
