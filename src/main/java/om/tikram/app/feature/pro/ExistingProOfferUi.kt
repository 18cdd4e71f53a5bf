package om.tikram.app.feature.pro

/** Display state of an existing pro offer. */
data class ExistingProOfferUi(
    val status: String? = null,
    val expired: Boolean = false,
    val detailsDiffer: Boolean = false,
    val price: String? = null,
    val technician: String? = null,
    val window: String? = null,
    val validUntil: String? = null,
    val note: String? = null,
    val guarantee: String? = null,
)
