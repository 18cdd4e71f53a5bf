/*
 * Holds one serializable chat message: sender, time as text, and body; companion constants name
 * both sender values.
 */
package om.tikram.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class WhatsAppMessage(
    val from: String,     // "customer" | "tikram"
    val at: String,
    val text: String,
) {
    companion object {
        const val FROM_CUSTOMER = "customer"
        const val FROM_TIKRAM = "tikram"
    }
}
