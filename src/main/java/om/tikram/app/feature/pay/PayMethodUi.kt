package om.tikram.app.feature.pay

/**
 * One way of paying, with what the row needs to draw it. [cardLast4],
 * [paymentMethodId] and [brand] describe a saved card, when there is one.
 */
data class PayMethodUi(
    val method: PayMethod,
    val enabled: Boolean = true,
    val cardLast4: String? = null,
    val paymentMethodId: String? = null,
    val brand: String? = null,
)
