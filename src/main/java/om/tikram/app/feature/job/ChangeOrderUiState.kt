package om.tikram.app.feature.job

/** UI state for the change-order screen: what was found, the quoted line and the totals. */
data class ChangeOrderUiState(
    val tech: TechUi,
    val found: String,
    val foundSub: String,
    val line: String,
    val lineSub: String,
    val lineAmount: String,
    val approveAmount: String? = null,
    val paidSoFar: String,
    val newTotal: String,
    val diagnosisMath: String? = null,
    val callAvailable: Boolean = true,
    val outsideRange: Boolean = false,
    val canApprove: Boolean = true,
    val canDecline: Boolean = true,
    val ownerName: String? = null,
    // null until the job reference is known.
    val jobRef: String? = null,
    val photoMediaIds: List<String> = emptyList(),
    // Non-null when the tech took payment directly.
    val directPay: DirectPayUi? = null,
)
