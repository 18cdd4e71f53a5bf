package om.tikram.app.feature.places

/** Zoom when the map opens on the city default. */
const val CITY_ZOOM = 12.0

/** Where the map opens when there is neither a saved pin nor a fix. */
const val MUSCAT_LAT = 23.588
/**
 * Paired with MUSCAT_LAT, both in decimal degrees, for MapStart.Muscat.
 */
const val MUSCAT_LNG = 58.3829

/** Zoom when the map opens on a known point. */
const val STREET_ZOOM = 17.0
