package om.tikram.app.data.model

/**
 * One opening range, "HH:mm" open and close times.
 */
data class MerchantHoursRange(
    val open: String,
    val close: String,
)
