/*
 * Serializable value pairing an owner, context and thread with their version counters.
 */
package om.tikram.app.feature.feedback

import kotlinx.serialization.Serializable

/**
 * Data-class equality compares all seven fields, so any changed counter makes bindings unequal.
 */
@Serializable
data class FeedbackConversationBinding(
    val ownerId: String,
    val authGeneration: Long,
    val contextKey: String,
    val contextSelectionVersion: Long,
    val threadId: String,
    val threadEpoch: Long,
    val transcriptEpoch: Long,
)
