package om.tikram.app.feature.ask

import om.tikram.app.design.VoiceBubbleUi

/**
 * Only text and me are required; every other field defaults to null, so a plain text line needs
 * just those two.
 */
data class ChatLine(
    val text: String,
    val me: Boolean,
    val voice: VoiceBubbleUi? = null,
    /** Stable identity for this message in the chat list, or null when none is known. */
    val key: String? = null,
    /** A photo note attached to this line, or null. */
    val photo: PhotoNote? = null,
    /** The client message id of an outbound bubble that failed to send; null for every other bubble. */
    val failedClientId: String? = null,
    /** Who sent this message, or null. */
    val senderKind: String? = null,
    /** The message's timestamp, or null when unknown. */
    val time: String? = null,
    /** The round event this line marks, or null. */
    val round: RoundEventUi? = null,
)
