/*
 * Holds chat counts and recent messages for kotlinx serialization, mapping two fields to
 * snake_case keys.
 */
package om.tikram.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class WhatsAppSummary(
    val conversations: Int,
    val photos: Int,
    @SerialName("completed_jobs") val completedJobs: Int,
    @SerialName("last_messages") val lastMessages: List<WhatsAppMessage> = emptyList(),
)
