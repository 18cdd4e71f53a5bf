package om.tikram.app.feature.job

import om.tikram.app.data.api.TikramApiException
import om.tikram.app.data.model.JobPrice
import om.tikram.app.design.formatOmr

/**
 * Guarantee days from the issued guarantee, or null when there is none. Only a positive
 * count is shown.
 */
fun issuedGuaranteeDays(days: Int?): Int? = days?.takeIf { it > 0 }

/**
 * [last4] when it is exactly four ASCII digits, otherwise null (also when the field is absent).
 * The "ending in …" line shows only a well-formed suffix.
 */
fun capturedCardSuffix(last4: String?): String? =
    last4?.takeIf { it.length == 4 && it.all { c -> c in '0'..'9' } }

/**
 * The who/how strip for an acknowledged direct-pay job, or null — a card job or an unknown
 * method. A recognised method carries any on-file account detail. [totalBaisa] adds the
 * "OMR X due" amount to the strip when it is positive.
 */
fun directPayUi(method: String?, detail: String?, totalBaisa: Long? = null): DirectPayUi? =
    when (method) {
        // On-file payment: the resolved account, trimmed, plus the acknowledged total.
        "bank_transfer", "mobile_payment" ->
            DirectPayUi(
                method,
                detail?.trim()?.takeIf { it.isNotEmpty() },
                totalBaisa?.takeIf { it > 0L }?.let(::formatOmr),
            )
        // Nothing on file: a plain cash receipt with no account line.
        // Both carry the acknowledged total for the "OMR X due" line — only when positive.
        "cash" -> DirectPayUi(method, amount = totalBaisa?.takeIf { it > 0L }?.let(::formatOmr))
        // Not a recognised value: render nothing rather than invent a detail.
        else -> null
    }

/**
 * The "OMR X due" total for the direct-pay strip — [JobPrice.amountDueBaisa], or null when
 * prices are hidden or the total is not positive.
 */
fun directPayTotalBaisa(price: JobPrice?, showPrices: Boolean): Long? =
    price?.amountDueBaisa?.takeIf { showPrices && it > 0L }

/**
 * Whether Arrival shows the charge note — suppressed during an acknowledged direct-pay job,
 * i.e. whenever [ArrivalUiState.directPay] is present.
 */
fun arrivalShowsChargeNote(state: ArrivalUiState): Boolean = state.directPay == null

/**
 * The label for the prior-work line on ChangeOrder: [ChangeOrderWasLabel.Total] on an
 * acknowledged direct-pay job, [ChangeOrderWasLabel.PaidSoFar] on a card job.
 */
fun changeOrderWasLabel(state: ChangeOrderUiState): ChangeOrderWasLabel =
    if (state.directPay != null) ChangeOrderWasLabel.Total else ChangeOrderWasLabel.PaidSoFar

/**
 * Whether ChangeOrder's card hold-foot is shown; hidden on an acknowledged direct-pay job.
 * Same gate as [changeOrderWasLabel].
 */
fun changeOrderShowsHoldFoot(state: ChangeOrderUiState): Boolean = state.directPay == null

/**
 * The two check-window deadlines (check due, final due), or null outside the check window.
 * Requires both [DoneUiState.canConfirm] and the "checking" phase.
 */
fun doneCheckingDeadlines(state: DoneUiState): Pair<String, String>? =
    if (state.canConfirm && state.jobDonePhase == "checking" && state.checkDueAt != null && state.finalDueAt != null) {
        // Check due comes first in the pair and final due second.
        state.checkDueAt to state.finalDueAt
    } else {
        null
    }

/**
 * Whether a payment-poll error is a permanent "payment not found". A `payment_not_captured`
 * code never counts; otherwise the exact "Payment not found" message does, as does a 404
 * `not_found` whose message mentions payment.
 */
fun isPaymentNotFound(error: Throwable): Boolean {
    // Anything that is not a TikramApiException, such as a transport failure, is never treated as
    // a permanent not-found.
    val api = error as? TikramApiException ?: return false
    // A `payment_not_captured` code is checked before the message, so it is never treated as
    // permanent, even when its message reads "Payment not found".
    if (api.code == "payment_not_captured") return false
    return api.message == "Payment not found" ||
        (api.status == 404 && api.code == "not_found" && api.message?.contains("payment", ignoreCase = true) == true)
}

/**
 * Which customer-paid line Done shows in the payment card, or null when the amount is blank.
 */
fun donePayNotice(state: DoneUiState): DonePayNotice? = when {
    // A blank amount wins over direct pay, so no notice is shown even on a direct-pay job.
    state.amount.isBlank() -> null
    state.directPay != null -> DonePayNotice.Direct
    state.awaitingConfirm -> DonePayNotice.CardPending
    else -> DonePayNotice.CardCaptured
}

/**
 * The diagnosis-visit receipt line: null when there is no visit amount, otherwise the
 * direct-pay or charged variant.
 */
fun doneVisitNotice(state: DoneUiState): DoneVisitNotice? = when {
    // With no visit amount the result is null, even on a direct-pay job.
    state.diagnosisVisitAmount == null -> null
    state.directPay != null -> DoneVisitNotice.Direct
    else -> DoneVisitNotice.Charged
}

/**
 * Which body the Done payment card shows. A missing payment on a card job shows the
 * missing line; outside display-prices there is no body.
 */
fun donePaymentBody(state: DoneUiState): DonePaymentBody? = when {
    // Acknowledged direct pay never shows the missing-payment line.
    state.paymentMissing && state.directPay == null -> DonePaymentBody.MissingLine
    // The missing-payment branch comes before this check, so a card job with a missing payment
    // shows the missing line even when prices are hidden.
    !state.showPrices -> null
    // The cards render the invoice total and the diagnosis-visit charge.
    state.amount.isNotBlank() -> DonePaymentBody.Cards
    // A blank visit amount counts as absent, the same as null.
    state.diagnosisVisitAmount?.isNotBlank() == true -> DonePaymentBody.Cards
    // No invoice total and no visit charge: leave the payment card out entirely.
    else -> null
}

/**
 * Done's scrolling sections in render order. Direct-pay leads, then the payment card, then
 * the care prompt; Before & After always follows; the Checklist only when it has items; the
 * guarantee when one is in view (awaiting confirmation: a positive day count; otherwise a
 * guarantee date); the concern section is always last.
 */
fun doneContentSections(state: DoneUiState, hasCarePrompt: Boolean = false): List<DoneContentSection> = buildList {
    if (state.directPay != null) add(DoneContentSection.DirectPay)
    // Uses the same gate as the payment card body, so the section is listed only when
    // donePaymentBody gives a body.
    if (donePaymentBody(state) != null) add(DoneContentSection.Payment)
    // The care prompt renders only when the caller asks for it, above the verification sheet.
    if (hasCarePrompt) add(DoneContentSection.CarePrompt)
    add(DoneContentSection.BeforeAfter)
    if (state.checklist.isNotEmpty()) add(DoneContentSection.Checklist)
    // Awaiting confirmation, only the day count decides, with null treated as 0; otherwise only
    // the guarantee date does.
    val guaranteeInView = if (state.awaitingConfirm) {
        (state.guaranteeDays ?: 0) > 0
    } else {
        state.guaranteeUntil.isNotBlank()
    }
    if (guaranteeInView) add(DoneContentSection.Guarantee)
    // Added unconditionally after every other section, so it is always last.
    add(DoneContentSection.Concern)
}
