package om.tikram.app.feature.job

/** UI state for the arrival screen. */
data class ArrivalUiState(
    val tech: TechUi,
    val checkedInAt: String,
    val doorCode: String,
    val notHim: Boolean = false,
    val jobRef: String? = null,
    val directPay: DirectPayUi? = null,
)
