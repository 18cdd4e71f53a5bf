/*
 * Completes an add-card attempt. It saves the tokenized card and makes it the selected card
 * payment method, clears decline and card-entry state, then retries the flow.
 */
package om.tikram.app.flow

import om.tikram.app.R
import om.tikram.app.data.model.PaymentMethod
import om.tikram.app.feature.pay.PayMethod

internal class ConfirmAddCardStep(
    private val model: FlowModel,
    private val attempt: FlowModel.CardAttemptScope,
    private val token: String,
) {

    suspend operator fun invoke() {
        model.requireCardAttempt(attempt)
        val saved: PaymentMethod = model.saveNewMethod(token, attempt)
        // This check is repeated after the suspending save, so the updates below follow a check
        // made after the save returns.
        model.requireCardAttempt(attempt)
        model.selectedPaymentMethodId = saved.id
        model.payMethod = PayMethod.Card
        model.staleMethodIds = model.staleMethodIds - saved.id
        model.declined = null
        // Only the payment-limit, stale-card and decline notices are cleared; any other notice
        // stays.
        if (model.notice?.res == R.string.pay_omn_limit ||
            model.notice?.res == R.string.pay_cash_limit ||
            model.notice?.res == R.string.p0_pay_card_stale ||
            model.notice?.res == R.string.p0_pay_declined
        ) {
            model.notice = null
        }
        model.addClientMethodId = null
        model.pendingCardToken = null
        model.cardSheetOpen = false
        model.addingCard = false
        model.cardAttemptScope = null
        model.retry()
    }
}
