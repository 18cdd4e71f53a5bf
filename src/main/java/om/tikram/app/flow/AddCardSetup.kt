package om.tikram.app.flow

import om.tikram.app.R
import om.tikram.app.data.model.cardSheetToken
import om.tikram.app.data.repo.newId

/**
 * Creates the card setup transaction and opens the card sheet with its token. A missing token
 * ends the attempt with a "not saved" notice.
 */
internal suspend fun FlowModel.setupCardPayment(attempt: FlowModel.CardAttemptScope) {
    // The attempt must still be current before the setup transaction is created.
    requireCardAttempt(attempt)
    val action = backend.matching.setupPaymentMethod(newId())
    // Checked again because the backend call suspends and the attempt can be replaced meanwhile.
    requireCardAttempt(attempt)
    val token = cardSheetToken(action)
    if (token == null) {
        addingCard = false
        notice = Notice(R.string.p0_pay_not_saved)
        cardAttemptScope = null
        return
    }
    pendingCardToken = token
    cardSheetOpen = true
    addingCard = false
}
