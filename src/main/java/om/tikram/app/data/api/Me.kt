/*
 * Serializable record where only id is required; the other fields take defaults when absent.
 */
package om.tikram.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Me(
    val id: String,
    val phone: String? = null,
    val name: String? = null,
    val language: String? = null,
    @SerialName("has_home") val hasHome: Boolean = false,
)
