package om.tikram.app.flow

import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.launch
import om.tikram.app.R
import om.tikram.app.data.api.ErrorCodes
import om.tikram.app.data.api.TikramApiException
import om.tikram.app.data.model.PaymentMethod
import om.tikram.app.data.model.PspAction
import om.tikram.app.data.repo.Remote
import om.tikram.app.data.repo.newId
import om.tikram.app.feature.pay.PayMethod

/** Opens the pay screen for [target]; what an earlier payment left behind is dropped. */
fun FlowModel.payFor(target: PayTarget, go: () -> Unit) {
    payTarget = target
    declined = null
    payOfferExpired = false
    go()
}

/** Picks how to pay; a declined payment's reason goes with the old choice. */
fun FlowModel.selectPayMethod(method: PayMethod, hasCard: Boolean) {
    payMethod = method
    declined = null
    // Card with no saved card to pay with starts adding one.
    if (method == PayMethod.Card && !hasCard) addCard()
}

/** Picks a saved card to pay with. */
fun FlowModel.selectSavedCard(id: String) {
    payMethod = PayMethod.Card
    selectedPaymentMethodId = id
    declined = null
}

/**
 * Pays for the chosen target. A Kashif target has no award to pay: it goes on to its invite round
 * ([onNeedInvite]). Paying an offer by card books the job ([PayWithInviteBooking]) and then runs
 * [onBooked]. A declined card says so; a card the server no longer offers is dropped from the
 * screen; an offer that expired meanwhile says so.
 */
fun FlowModel.payWithInviteCallbacks(
    paymentMethodId: String?,
    cardLast4: String?,
    onNeedInvite: () -> Unit,
    onBooked: () -> Unit,
) {
    val target = payTarget ?: return
    if (paying) return
    if (target is PayTarget.ForKashif) {
        onNeedInvite()
        return
    }
    val methodId = paymentMethodId ?: return
    paying = true
    declined = null
    this.cardLast4 = cardLast4
    scope.launch { payOffer(this@payWithInviteCallbacks, target, methodId, onBooked) }
}

private suspend fun payOffer(
    model: FlowModel,
    target: PayTarget,
    methodId: String,
    onBooked: () -> Unit,
) {
    try {
        PayWithInviteBooking(target, model, methodId, onBooked)()
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (e: TikramApiException) {
        model.paying = false
        when (e.code) {
            ErrorCodes.AUTHORISATION_FAILED -> {
                model.declined = R.string.p0_pay_declined
                model.notice = Notice(R.string.p0_pay_declined)
            }
            ErrorCodes.PAYMENT_METHOD_UNAVAILABLE -> {
                model.staleMethodIds = model.staleMethodIds + methodId
                if (model.selectedPaymentMethodId == methodId) model.selectedPaymentMethodId = null
                model.notice = Notice(R.string.p0_pay_card_stale)
            }
            ErrorCodes.OFFER_EXPIRED -> model.payOfferExpired = true
            else -> model.showError(e)
        }
    } catch (e: Exception) {
        model.paying = false
        model.showError(e)
    }
}

/** Leaves the offer being paid for another one. */
fun FlowModel.chooseAnotherOffer() {
    payTarget = null
    chosenOfferId = null
    declined = null
    payOfferExpired = false
}

/** Starts adding a card: a new attempt asks the PSP for its card sheet. */
fun FlowModel.addCard() {
    if (addingCard) return
    val attempt = FlowModel.CardAttemptScope()
    cardAttemptScope = attempt
    addingCard = true
    addClientMethodId = newId()
    launchAction(onFail = { if (cardAttemptScope === attempt) clearCardFlowState() }) {
        try {
            setupCardPayment(attempt)
        } catch (stale: StaleCardAttempt) {
            // A newer attempt or a tear-down owns the card flow now.
        }
    }
}

/** Saves the card the sheet collected and pays with it from then on. */
fun FlowModel.confirmAddCard() {
    val attempt = cardAttemptScope ?: return
    val token = pendingCardToken ?: return
    if (addingCard) return
    addingCard = true
    launchAction(onFail = { if (cardAttemptScope === attempt) addingCard = false }) {
        try {
            ConfirmAddCardStep(this@confirmAddCard, attempt, token)()
        } catch (stale: StaleCardAttempt) {
            // Superseded meanwhile.
        }
    }
}

/** Closes the card sheet without saving; the attempt ends. */
fun FlowModel.dismissAddCard() = clearCardFlowState()

/** Ends any add-card attempt: the sheet closes and a late answer is dropped. */
fun FlowModel.clearCardFlowState() {
    cardAttemptScope = null
    addingCard = false
    cardSheetOpen = false
    pendingCardToken = null
    addClientMethodId = null
}

/** Thrown where an add-card attempt finds it is no longer the current one. */
internal class StaleCardAttempt : CancellationException("card attempt superseded")

/** Stops the step when [attempt] is no longer the current add-card attempt. */
internal fun FlowModel.requireCardAttempt(attempt: FlowModel.CardAttemptScope) {
    if (cardAttemptScope !== attempt) throw StaleCardAttempt()
}

/** The token of the PSP's card sheet; null when the PSP gave none. */
internal fun cardSheetToken(action: PspAction): String? =
    action.clientToken?.takeIf { action.kind == "sheet" && it.isNotBlank() }

/** Saves the card behind [token] under the attempt's client method id. */
internal suspend fun FlowModel.saveNewMethod(token: String, attempt: FlowModel.CardAttemptScope): PaymentMethod {
    requireCardAttempt(attempt)
    val clientId = addClientMethodId ?: newId().also { addClientMethodId = it }
    return backend.matching.savePaymentMethod(clientId, token)
}

/** A failure that leaves nothing to show: the first load of the methods failed. */
internal fun <T> blockingFailure(methods: Remote<T>): Remote.Failed<T>? =
    (methods as? Remote.Failed<T>)?.takeIf { it.last == null }

/** Drops the last visit's rating draft before a new booking. */
fun FlowModel.resetRateDraft() {
    techStars = 0; resultWorks = true; tipIndex = null; comment = ""; publicReview = ""
}
