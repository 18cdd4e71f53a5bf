package om.tikram.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A household.
 */
@Serializable
data class Home(
    val id: String,
    val type: String,
    val area: String? = null,
    @SerialName("asset_count") val assetCount: Int = 0,
)
