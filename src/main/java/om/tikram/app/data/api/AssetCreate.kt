package om.tikram.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Request body for creating one asset, or [count] assets with the same spec.
 */
@Serializable
data class AssetCreate(
    @SerialName("client_id") val clientId: String,
    val kind: String,
    val room: String? = null,
    val brand: String? = null,
    val model: String? = null,
    @SerialName("capacity_tons") val capacityTons: Double? = null,
    val refrigerant: String? = null,
    // Number of same-spec assets to create; default 1.
    val count: Int = 1,
    // Id of an already-uploaded nameplate photo.
    @SerialName("nameplate_photo_id") val nameplatePhotoId: String? = null,
)
