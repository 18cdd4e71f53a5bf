package om.tikram.app.feature.home

/** One gated new-phone card, with its busy flag. */
data class StaffPhoneApprovalUi(
    val id: String,
    val line: String,
    val busy: Boolean = false,
)
