/*
 * Serializable OTP request body: a phone number and a channel string, which defaults to the SMS
 * constant when none is given.
 */
package om.tikram.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class OtpRequest(
    val phone: String,
    val channel: String = CHANNEL_SMS,
) {
    companion object {
        const val CHANNEL_SMS = "sms"
        const val CHANNEL_WHATSAPP = "whatsapp"
    }
}
