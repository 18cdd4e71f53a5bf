package om.tikram.app.feature.pay

import kotlin.Pair

/**
 * Amounts and total arrive already formatted as strings. The defaults describe an idle, payable
 * messaged flow. Direct flows set directHeading and leave feeAmount null.
 */
data class PayUiState(
    val jobLine: String,
    val jobLabel: String,
    val jobAmount: String,
    // The platform/booking fee line for the messaged flows.
    // Null for direct flows, which carry their heading + rule + extras instead.
    val feeAmount: String? = null,
    val total: String,
    val payee: String,
    val techFirstName: String,
    val methods: List<PayMethodUi>,
    val selected: PayMethod,
    val paying: Boolean = false,
    val declinedReason: String? = null,
    val canPay: Boolean = true,
    // Stored-card id when paying with a saved card, otherwise null.
    val selectedPaymentMethodId: String? = null,
    val addingCard: Boolean = false,
    // Limit note for the selected method, if any.
    val limitNote: String? = null,
    // Non-null for direct-pay flows: the localised heading listing the methods the
    // technician can be paid by.
    val directHeading: String? = null,
    // Rule sentence shown only on the diagnosis direct sheet; every other flow leaves it null.
    val diagnosisRule: String? = null,
    // "key" -> "value" rows printed under the money block. Empty on every other flow.
    val visitExtras: List<Pair<String, String>> = emptyList(),
    // True once a direct-pay offer has expired and can no longer be paid.
    val offerExpired: Boolean = false,
)
