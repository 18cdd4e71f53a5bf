/*
 * Wraps a refresh token for a JSON body under refresh_token.
 */
package om.tikram.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RefreshRequest(
    @SerialName("refresh_token") val refreshToken: String,
)
