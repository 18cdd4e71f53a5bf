package om.tikram.app.feature.ask

/**
 * Urgent-hazard confirmation.
 */
data class UrgentConfirmUi(
    val hazard: String,
    val disclaimer: String,
    val price: String?,
    val canConfirm: Boolean,
)
