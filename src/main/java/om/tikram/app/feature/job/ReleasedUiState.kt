/*
 * Immutable state of strings and a timeline list; claimAvailable and receiptAvailable default to
 * true, while jobRef and directPay default to null.
 */
package om.tikram.app.feature.job

import om.tikram.app.design.TimelineItem

data class ReleasedUiState(
    val date: String,
    val amount: String,
    val payee: String,
    val releasedAt: String,
    val timeline: List<TimelineItem>,
    val guaranteeUntil: String,
    val claimAvailable: Boolean = true,
    val receiptAvailable: Boolean = true,
    val jobRef: String? = null,
    val directPay: DirectPayUi? = null,
)
