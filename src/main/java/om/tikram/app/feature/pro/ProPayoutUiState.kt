package om.tikram.app.feature.pro

import om.tikram.app.design.TimelineItem

/** Read model for the Pro payout detail. */
data class ProPayoutUiState(
    val jobRef: String? = null,
    val date: String,
    val status: String,
    val amount: String,
    val payee: String,
    val releasedAt: String,
    val rows: List<Pair<String, String>>,
    val timeline: List<TimelineItem>,
    val statementAvailable: Boolean = true,
)
