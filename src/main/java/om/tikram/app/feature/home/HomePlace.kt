package om.tikram.app.feature.home

import om.tikram.app.feature.places.MapPin

/**
 * A place shown on a home.
 */
data class HomePlace(
    val id: String,

    val name: String?,

    val address: String?,

    /** Whether the place has a pin set. */
    val pinSet: Boolean = false,

    /** The place's map pin, if any. */
    val pin: MapPin? = null,

    val area: String? = null,

    val wilayat: String? = null,

    val landmark: String? = null,
)
