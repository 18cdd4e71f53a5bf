/*
 * Reply body whose required JSON key resend_after_s fills resendAfterS; decoding fails if it is
 * absent.
 */
package om.tikram.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class OtpSent(
    @SerialName("resend_after_s") val resendAfterS: Int,
)
