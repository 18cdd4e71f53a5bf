package om.tikram.app.data.model

/**
 * Whether the merchant is open now, and the time of the next open or close change if known.
 */
data class MerchantHoursProjection(
    val openNow: Boolean,
    val nextChangeTime: String?,
)
