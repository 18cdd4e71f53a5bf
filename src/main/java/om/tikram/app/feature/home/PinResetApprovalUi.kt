package om.tikram.app.feature.home

/** A pin-reset claim waiting on this owner, with its busy flag. */
data class PinResetApprovalUi(
    val id: String,
    val line: String,
    val busy: Boolean = false,
)
