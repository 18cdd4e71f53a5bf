package om.tikram.app.feature.home

// A request as shown on the Home card.
data class RequestCard(
    val id: String,
    val title: String,
    val state: String,
    val category: String,
    val summary: String? = null,
    val approval: Boolean = false,   // a proposal is awaiting sign-off
    val approvalPrice: String? = null,
    val approvalBusy: Boolean = false,
    val declineConfirm: Boolean = false,
)
