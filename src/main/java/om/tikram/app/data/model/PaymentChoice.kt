package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject
import om.tikram.app.data.cmf.cmfObject

/**
 * The customer-side payment selection: a method and, optionally, the id of a
 * stored payment method.
 */
data class PaymentChoice(
    val method: String = METHOD_CARD_ON_FILE,
    val paymentMethodId: String? = null,
) {
    fun toCmf(): CmfObject = cmfObject {
        put("method", method)
        // Always put, even when null, e.g. for cash or a new card.
        put("payment_method_id", paymentMethodId)
    }

    /**
     * method is a plain String, so values outside this list are not rejected.
     */
    companion object {
        const val METHOD_CARD_ON_FILE = "card_on_file"
        const val METHOD_NEW_CARD = "new_card"
        const val METHOD_CASH = "cash"
        const val METHOD_MOBILE = "mobile_payment"
        const val METHOD_BANK = "bank_transfer"
        const val METHOD_OMANNET = "omannet"
    }
}
