package om.tikram.app.flow

/** Price and validity of an offer sent for a lead. */
data class SentLeadOfferSummary(
    val priceBaisa: Long,
    val validUntil: String?,
)
