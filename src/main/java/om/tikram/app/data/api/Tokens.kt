package om.tikram.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Wire keys are snake_case via SerialName. Only the two home and history flags have defaults, so a
 * payload missing first_run or any token field fails to decode.
 */
@Serializable
data class Tokens(
    @SerialName("access_token") val accessToken: String,
    @SerialName("refresh_token") val refreshToken: String,
    @SerialName("expires_in") val expiresIn: Int,
    @SerialName("first_run") val firstRun: Boolean,
    // Optional in the payload; treated as false when the server omits it.
    @SerialName("has_whatsapp_history") val hasWhatsAppHistory: Boolean = false,
    // Optional in the payload; treated as false when the server omits it.
    @SerialName("has_home") val hasHome: Boolean = false,
)
