/*
 * Describes a home, with its rooms, assets and privacy setting, as a kotlinx.serialization
 * payload.
 */
package om.tikram.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only clientId, type and privacy have no default; under default Json settings, fields left at
 * their defaults are not written when encoding, and the three SerialName fields use snake_case
 * keys.
 */
@Serializable
data class HomeCreate(
    @SerialName("client_id") val clientId: String,
    val type: String,
    val lat: Double? = null,
    val lng: Double? = null,
    val area: String? = null,
    val landmark: String? = null,
    @SerialName("way_number") val wayNumber: String? = null,
    @SerialName("building_number") val buildingNumber: String? = null,
    @SerialName("gate_photo_id") val gatePhotoId: String? = null,
    val rooms: List<RoomCreate> = emptyList(),
    val assets: List<AssetCreate> = emptyList(),
    val privacy: Privacy,
)
