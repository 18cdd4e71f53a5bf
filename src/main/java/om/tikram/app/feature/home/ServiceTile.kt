package om.tikram.app.feature.home

/**
 * One service in the home screen's strip: the catalogue key a tap opens, and its label.
 * The catch-all "All services" tile is keyed `more`.
 */
data class ServiceTile(
    val key: String,
    val label: String,
)
