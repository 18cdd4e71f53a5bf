package om.tikram.app.flow

import androidx.compose.runtime.State
import om.tikram.app.data.model.PaymentMethod
import om.tikram.app.data.repo.Remote
import om.tikram.app.feature.pay.PayMethod
import om.tikram.app.feature.pay.PayMethodUi
import om.tikram.app.feature.pay.PayUiState
import om.tikram.app.feature.pay.payHasCard

private fun payRouteMethods(methods: State<Remote<out List<PaymentMethod>>>): Remote<List<PaymentMethod>> {
    // Reading value during composition makes the caller recompose when the methods change.
    return methods.value
}

internal fun onPayMethodPicked(model: FlowModel, state: PayUiState, method: PayMethod) { model.selectPayMethod(method, payHasCard(state)) }

internal fun payWithCardIfCanPay(state: PayUiState, card: PaymentMethod?, model: FlowModel, onInvited: () -> Unit, booked: () -> Unit) {
    // When the state cannot pay, nothing happens and neither callback fires. A null card passes a
    // null id and last4.
    if (state.canPay) {
        model.payWithInviteCallbacks(
            paymentMethodId = card?.id,
            cardLast4 = card?.last4,
            onNeedInvite = onInvited,
            onBooked = booked,
        )
    }
}

/**
 * Rows come in a fixed order: card, cash, bank, mobile, then OmanNet. Keys must match exactly and
 * unknown keys are ignored, so an empty offered list yields only the card row, if any, plus
 * OmanNet.
 */
fun payMethods(cardLast4: String?, hasCard: Boolean, offered: Collection<String> = emptyList()): List<PayMethodUi> = buildList {
    // Offer only the methods the job accepts; the saved card is offered when there is one to pay with.
    if (hasCard) add(PayMethodUi(PayMethod.Card, cardLast4 = cardLast4))
    if ("cash" in offered) add(PayMethodUi(PayMethod.Cash))
    if ("bank_transfer" in offered) add(PayMethodUi(PayMethod.Bank))
    if ("mobile_payment" in offered) add(PayMethodUi(PayMethod.Mobile))
    // OmanNet is always offered, last.
    add(PayMethodUi(PayMethod.OmanNet))
}

/** Saved cards without those whose id is in [stale]. */
fun payableMethods(cards: List<PaymentMethod>, stale: Set<String>): List<PaymentMethod> =
    if (stale.isEmpty()) cards else cards.filter { it.id !in stale }

/**
 * The pay-screen rows: one row per saved card, then the offered
 * non-card methods, then the OmanNet row last.
 */
fun payMethodRows(cards: List<PaymentMethod>, offered: Collection<String> = emptyList()): List<PayMethodUi> =
    cards.map { PayMethodUi(PayMethod.Card, cardLast4 = it.last4, paymentMethodId = it.id, brand = it.brand) } +
        payMethods(null, hasCard = false, offered = offered).filter { it.method != PayMethod.OmanNet } +
        PayMethodUi(PayMethod.OmanNet)
