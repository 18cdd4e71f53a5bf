package om.tikram.app.feature.job

// One pending change order, with an optional approve label.
data class PendingChangeOrderUi(
    val title: String,
    val line: String,
    val approveLabel: String?,
)
