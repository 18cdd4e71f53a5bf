/*
 * Plain data for one home place; pinSet defaults to false and pin to null.
 */
package om.tikram.app.feature.home

import om.tikram.app.feature.places.MapPin

data class MyHomePlace(
    val id: String,
    val name: String,
    val address: String?,
    val pinSet: Boolean = false,
    val pin: MapPin? = null,
)
