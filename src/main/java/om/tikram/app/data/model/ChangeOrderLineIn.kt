package om.tikram.app.data.model

/** One priced line on a change order, referenced by its price book code. */
data class ChangeOrderLineIn(
    val priceBookCode: String,
    val qty: Int = 1,
)
