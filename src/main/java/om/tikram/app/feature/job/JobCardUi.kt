package om.tikram.app.feature.job

/**
 * UI model for a single job card.
 */
data class JobCardUi(
    val id: String,
    val title: String,
    val sub: String,
    val category: String,
    val code: String?,
    val pearl: Int,
    val price: String,
    val track: Boolean,
    val summary: String? = null,
    val offerCount: Int? = null,
    val offersLine: String? = null,
    val liveLine: String? = null,
    val seeOffers: Boolean = false,
    val jobRef: String? = null,
    // Approval flow state.
    val approval: Boolean = false,
    val approvalPrice: String? = null,
    val approvalBusy: Boolean = false,
    val declineConfirm: Boolean = false,
    // Delete flow state.
    val deletable: Boolean = false,
    val deleteTellsPros: Boolean = false,
    val confirmDelete: Boolean = false,
    val deleting: Boolean = false,
)
