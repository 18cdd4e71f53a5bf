package om.tikram.app.feature.concern

import om.tikram.app.data.model.ConcernAck

/**
 * The customer-side concern screen: the concern's category and text, the job it belongs to,
 * whether it has been acknowledged, and the transient send state.
 */
data class ConcernUiState(
    val name: String,
    /** jobRef the concern was raised on, or null. */
    val jobRef: String?,
    val category: String?,
    val dangerMarked: Boolean,
    /** The concern text. */
    val text: String,
    val sending: Boolean,
    val failed: Boolean,
    /** The acknowledgement; null until it arrives. */
    val ack: ConcernAck?,
) {
    /** Whether the concern has been acknowledged. */
    val acked: Boolean get() = ack != null
}
