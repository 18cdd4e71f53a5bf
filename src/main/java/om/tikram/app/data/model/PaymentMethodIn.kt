package om.tikram.app.data.model

import om.tikram.app.data.cmf.cmfObject

/** Request body for registering a payment method by its client token. */
data class PaymentMethodIn(val clientMethodId: String, val clientToken: String) {
    /**
     * Both keys are always written, in the same snake_case style the fromCmf readers use.
     */
    fun toCmf() = cmfObject {
        put("client_method_id", clientMethodId)
        put("client_token", clientToken)
    }
}
