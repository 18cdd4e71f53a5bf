package om.tikram.app.feature.pro

import om.tikram.app.design.TimelineItem

/** Read model for the Pro payout detail. */
data class ProPayoutUiState(
    val jobRef: String? = null,
    val status: String,
    val statusTitle: String,
    val value: String,
    val business: String,
    val subtitle: String,
    val rows: List<Pair<String, String>>,
    val timeline: List<TimelineItem>,
    val statementAvailable: Boolean = true,
    val loading: Boolean = false,
)
