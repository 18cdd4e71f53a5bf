/*
 * Builds the job flow's payment screen from a FlowModel. A Kashif target starts its invite round
 * and shows only a loading view. Any other target loads the saved payment methods and, once the
 * methods and the target are both present, maps them into a PayUiState for PayScreen. Missing or
 * failed data falls back to status screens whose retry calls model.retry(). Taps on PayScreen and
 * AddCardSheet call back into the model, which holds the selection, paying, declined and
 * card-sheet state that later compositions read.
 */
package om.tikram.app.flow

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.res.stringResource
import om.tikram.app.R
import om.tikram.app.data.model.PaymentMethod
import om.tikram.app.data.repo.Remote
import om.tikram.app.design.GhostButton
import om.tikram.app.design.carriedServiceFeeBaisa
import om.tikram.app.design.formatOmr
import om.tikram.app.feature.pay.AddCardSheet
import om.tikram.app.feature.pay.PayMethod
import om.tikram.app.feature.pay.PayScreen
import om.tikram.app.feature.pay.PayUiState
import om.tikram.app.feature.pay.directPayHeading

// Payment route of the job flow. It picks the loading, failure or payment view
// from the flow model and its payment target.
@Composable
fun PayRoute(
    model: FlowModel,
    back: () -> Unit,
    booked: () -> Unit,
    onAddCardBounds: (Rect) -> Unit = {},
    onInvited: () -> Unit = {},
    onChooseAnother: () -> Unit = back,
) {
    // A Kashif target runs its invite round while a loading screen shows.
    val target = model.payTarget
    if (target is PayTarget.ForKashif) {
        // The keys restart the round only when the job spec id, the card id or the card's
        // jobSpecVersion changes. A recomposition with the same three values keeps the running
        // round and does not launch a second one.
        LaunchedEffect(target.jobSpecId, target.card.id, target.card.jobSpecVersion) {
            model.startKashifInviteRound(
                target = target,
                onInvited = onInvited,
                onCommitted = back,
                onMissingTarget = back,
            )
        }
        // Returning here skips the method load below, so a Kashif target never fetches payment
        // methods.
        StatusScreen(remote = Remote.Loading, onRetry = null, back = back)
        return
    }
    // The load is keyed on model.reloadTick, so changing that tick runs the fetch again.
    val methods by rememberLoad<List<PaymentMethod>>(model.reloadTick) {
        model.backend.matching.paymentMethods()
    }
    // This stays null until the load yields a value. After that, the list is passed through
    // payableMethods together with model.staleMethodIds.
    val paymentMethods = methods.valueOrNull?.let { list -> payableMethods(list, model.staleMethodIds) }
    if (target == null || paymentMethods == null) {
        // The failure from blockingFailure is checked first, so it wins over both the
        // missing-target screen and the loading screen.
        val failed = blockingFailure(methods)
        if (failed != null) { StatusScreen(remote = failed, onRetry = { model.retry() }, back = back); return }
        // With no target and the methods already settled, the user gets a fixed explanation with a
        // single back button and no retry. While the methods are still loading, the generic
        // loading screen shows instead.
        if (target == null && methods !is Remote.Loading) {
            StatusScreen(
                Remote.Loading,
                null,
                true,
                action = { GhostButton(stringResource(R.string.sh_control_back), back) },
                title = stringResource(R.string.p0_missing_title),
                body = stringResource(R.string.p0_missing_body),
                back = back,
            )
        } else {
            // A Failed load is shown with a retry. Every other state, including a missing target
            // during loading, appears as loading.
            StatusScreen(
                remote = if (methods is Remote.Failed) methods else Remote.Loading,
                onRetry = { model.retry() },
                back = back,
            )
        }
        return
    }

    val isCard = model.payMethod == PayMethod.Card
    // Paying by card uses the selected saved card, else the default one, else the first.
    val cardRow = if (isCard) {
        // Example: if the selected id is not in the list and no row is default, the first row is
        // used. An empty list gives null, so no saved card id reaches the UI.
        paymentMethods.find { it.id == model.selectedPaymentMethodId }
            ?: paymentMethods.firstOrNull { it.isDefault }
            ?: paymentMethods.firstOrNull()
    } else null
    // Direct methods the offer permits; none outside an offer.
    val directMethods = (target as? PayTarget.ForOffer)?.offer?.directMethods ?: emptyList()
    val visibleRows = payMethodRows(paymentMethods, directMethods)
    // The heading names the offer's permitted direct methods.
    val payChoiceKind = directPayHeading(
        directMethods,
        stringResource(R.string.pay_direct_choice),
        stringResource(R.string.pay_direct_prefix),
        stringResource(R.string.pay_direct_cash),
        stringResource(R.string.pay_direct_bank),
        stringResource(R.string.pay_direct_mobile),
    )
    val paymentClarification = when (model.payMethod) {
        // Surface the OmanNet cap on the pay screen.
        PayMethod.OmanNet -> stringResource(R.string.pay_omn_limit)
        // The cash protection note shows only when a Cash row is really among the visible rows.
        // Picking Cash without such a row gives no note.
        PayMethod.Cash ->
            if (visibleRows.any { it.method == PayMethod.Cash }) stringResource(R.string.pay_cash_protect) else null
        else -> null
    }
    val ui = when (target) {
        is PayTarget.ForOffer -> {
            val offer = target.offer
            val tech = proDisplayName(offer.technician?.displayName, offer.merchantName)
            // When a diagnosis visit fee is paid, the label, price and same-visit
            // rows follow the quoted diagnosis rule.
            val quotedRule = offer.diagnosisRule
            // Example: kind "diagnosis_visit", a non-null visitFeeBaisa and rule "credited" keep
            // "credited". The label then switches to the visit fee, and the amount comes from
            // visitFeeBaisa. Any other rule string, another kind or a null fee gives null, and the
            // plain price path is used.
            val diagnosisPayRule = if (offer.kind == "diagnosis_visit" && offer.visitFeeBaisa != null &&
                quotedRule in setOf("credited", "small_fix_included", "separate")
            ) quotedRule else null
            PayUiState(
                jobLine = listOfNotNull(offer.jobLines.firstOrNull()?.label, tech.takeIf { it.isNotBlank() })
                    .joinToString(" · "),
                jobLabel = stringResource(
                    if (diagnosisPayRule != null) R.string.diagnosis_pay_visit_fee else R.string.pay_l1
                ),
                jobAmount = formatOmr(if (diagnosisPayRule != null) offer.visitFeeBaisa else offer.priceBaisa),
                visitExtras = if (diagnosisPayRule != null) {
                    // The same-visit rows are built for model.language, and each amount is then
                    // formatted as OMR.
                    sameVisitOfferRows(offer, model.language).map { (label, amount) -> label to formatOmr(amount) }
                } else emptyList(),
                feeAmount = carriedServiceFeeBaisa(offer.serviceFeeBaisa)?.let(::formatOmr),
                total = formatOmr(offer.totalBaisa),
                canPay = offer.totalBaisa != null,
                payee = offer.merchantName.orEmpty(),
                techFirstName = firstName(tech),
                methods = visibleRows,
                selected = model.payMethod,
                paying = model.paying,
                declinedReason = if (model.payOfferExpired) {
                    // An expired offer overrides any model.declined reason.
                    stringResource(R.string.flow_offer_just_expired)
                } else model.declined?.let { stringResource(it) },
                selectedPaymentMethodId = cardRow?.id,
                addingCard = model.addingCard,
                limitNote = paymentClarification,
                offerExpired = model.payOfferExpired,
                // The heading follows the offer's permitted direct methods.
                directHeading = payChoiceKind,
                // Set only when a diagnosis visit fee is paid.
                diagnosisRule = diagnosisPayRule,
            )
        }
        is PayTarget.ForKashif -> {
            val priceCard = target.card
            PayUiState(
                jobLine = priceCard.title.orEmpty(),
                jobLabel = stringResource(R.string.akk_kT),
                jobAmount = formatOmr(priceCard.priceBaisa),
                feeAmount = carriedServiceFeeBaisa(priceCard.serviceFeeBaisa)?.let(::formatOmr),
                total = formatOmr(priceCard.totalBaisa),
                canPay = priceCard.totalBaisa != null,
                payee = priceCard.title.orEmpty(),
                techFirstName = "",
                methods = visibleRows,
                selected = model.payMethod,
                paying = model.paying,
                declinedReason = model.declined?.let { stringResource(it) },
                selectedPaymentMethodId = cardRow?.id,
                addingCard = model.addingCard,
                limitNote = paymentClarification,
            )
        }
    }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // The callbacks are positional, in this order: method pick, pay, add card, select saved
        // card, add-card bounds, choose another. The pay action uses the cardRow and ui from this
        // composition.
        PayScreen(
            ui, back,
            { onPayMethodPicked(model, ui, it) },
            { payWithCardIfCanPay(ui, cardRow, model, onInvited, booked) },
            { model.addCard() },
            { model.selectSavedCard(it) },
            onAddCardBounds,
            {
                // The model is updated before the caller's callback runs; that callback defaults
                // to back.
                model.chooseAnotherOffer()
                onChooseAnother()
            },
        )
        val coolingOffDeadline = cardCoolingOffDeadline(model.cardSaveCoolingOffUntil, model.language)
        if (model.cardSheetOpen) {
            AddCardSheet(
                model.addingCard,
                when {
                    // Outside a cooling-off period the sheet gets no note. An empty deadline
                    // string switches to the generic unknown-deadline message; otherwise the
                    // deadline is placed into the message.
                    !model.cardSaveCoolingOff -> null
                    coolingOffDeadline.isEmpty() -> stringResource(R.string.pay_card_cooling_off_unknown)
                    else -> stringResource(R.string.pay_card_cooling_off, coolingOffDeadline)
                },
                { model.confirmAddCard() },
                { model.dismissAddCard() },
            )
        }
    }
}
