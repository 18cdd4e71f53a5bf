/*
 * Renders the checkout for one job from a single PayUiState value and reports every user action
 * through callbacks. The content slot holds the status banners, an optional add-card button and
 * the main action, which is either "see offers" or Pay. The bottom bar holds the charge breakdown,
 * the selectable method list, an add-card row, the hold notice and a rights note. The state's
 * diagnosis rule string is mapped once to a nullable string resource. That one value then switches
 * the wording and the visit-fee layout. Both add-card controls report their bounds through the
 * same callback, and exactly one of them is composed at a time.
 */
package om.tikram.app.feature.pay

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import om.tikram.app.R
import om.tikram.app.design.BannerKind
import om.tikram.app.design.Banner
import om.tikram.app.design.DashedRule
import om.tikram.app.design.FootNote
import om.tikram.app.design.HomeIndicatorMock
import om.tikram.app.design.IconName
import om.tikram.app.design.KvRow
import om.tikram.app.design.LocalTikramColors
import om.tikram.app.design.MethodRow
import om.tikram.app.design.NoticeCard
import om.tikram.app.design.PillKind
import om.tikram.app.design.PrimaryButton
import om.tikram.app.design.SectionTitle
import om.tikram.app.design.TikramAppBar
import om.tikram.app.design.TikramCard
import om.tikram.app.design.TikramScreen
import om.tikram.app.design.TikramText
import om.tikram.app.design.TikramType
import om.tikram.app.design.TonalButton
import om.tikram.app.design.BodyText
import om.tikram.app.design.GuaranteeRightsNote
import om.tikram.app.design.ScreenContent
import om.tikram.app.design.bidiIsolate
import om.tikram.app.design.ink
import om.tikram.app.design.ink2
import om.tikram.app.design.ink3
import om.tikram.app.design.isLargeFont
import om.tikram.app.design.statusBarInset

/**
 * Every visit extra row carries this same tag, so UI tests find the extras as a collection rather
 * than one by one.
 */
const val PayVisitExtraTag = "pay-visit-extra"
/**
 * This tag and the next are applied only inside DiagnosisVisitFeeRow, so they exist only when the
 * stacked visit-fee layout is composed.
 */
const val PayVisitFeeLabelTag = "pay-visit-fee-label"
const val PayVisitFeeAmountTag = "pay-visit-fee-amount"
/**
 * Marks the emphasized total row at the end of the breakdown card.
 */
const val PayVisitTotalTag = "pay-visit-total"

/**
 * The Pay screen: the charge breakdown, the payment methods and the pay action.
 *
 * When the state carries a recognised diagnosis rule, the title, the Pay button,
 * the card method's note and the hold notice switch to their diagnosis wording,
 * and the rule itself is explained under the breakdown.
 *
 * Stateless: every value arrives in [state].
 */
@Composable
fun PayScreen(
    state: PayUiState,
    onBack: () -> Unit,
    onSelect: (PayMethod) -> Unit,
    onPay: () -> Unit,
    /** Start adding a card. */
    onAddCard: () -> Unit = {},
    /** Select a specific saved card by its payment method id. */
    onSelectCard: (String) -> Unit = {},
    /** Receives the root-relative bounds of the add-card button or row. */
    onAddCardBounds: (Rect) -> Unit = {},
    onChooseAnother: () -> Unit = onBack,
) {
    // The colour palette is read here because the footnote needs the ink3 colour.
    val c = LocalTikramColors.current
    // Large fonts move the footnote from the content slot to the end of the bottom bar, and they
    // drop the add-card button's secondary line.
    val large = isLargeFont()
    // True when the Client is paying by card but has no saved card on file:
    // one clear "add a card" button is shown instead of the add-card row.
    val noCard = state.canPay && !state.offerExpired && state.selected == PayMethod.Card && !payHasCard(state)
    // Explanation of a recognised diagnosis rule; null when no diagnosis wording applies.
    val visitRule = when (state.diagnosisRule) {
        "small_fix_included" -> R.string.diagnosis_rule_small_fix
        "separate" -> R.string.diagnosis_rule_separate
        "credited" -> R.string.diagnosis_rule_credited
        else -> null
    }
    // At very large font scales the visit fee label and amount get their own lines.
    val stackVisitFee = visitRule != null && LocalDensity.current.fontScale >= 1.5f

    TikramScreen {
        // Horizontal padding is zero here. The content lambda carries the banners and action
        // buttons; the bottomBar lambda carries the breakdown, the methods and the notices.
        ScreenContent(
            statusBarInset = statusBarInset(),
            horizontalPadding = 0.dp,
            topBar = {
                TikramAppBar(
                    title = stringResource(
                        if (visitRule == null) R.string.pay_title else R.string.diagnosis_pay_title,
                    ),
                    subtitle = state.jobLine,
                    onBack = onBack,
                )
            },
            content = {
                state.declinedReason?.let {
                    // The decline reason is composed before the limit note, so when both are
                    // present the error banner comes first; when both are null, no banner is
                    // shown.
                    Banner(
                        text = it,
                        kind = BannerKind.Error,
                        modifier = Modifier.padding(bottom = 4.dp),
                    )
                }
                state.limitNote?.let {
                    // No kind is passed, so this banner keeps Banner's default kind, unlike the
                    // error banner above.
                    Banner(
                        text = it,
                        modifier = Modifier.padding(bottom = 4.dp),
                    )
                }
                // With no saved card the decision collapses to ONE clear
                // action: add a card.
                if (noCard) {
                    // The button is disabled while state.addingCard is true, so a second tap
                    // cannot start another add flow while one is running.
                    TonalButton(
                        text = stringResource(R.string.pay_add),
                        onClick = onAddCard,
                        modifier = Modifier
                            .padding(bottom = 4.dp)
                            // Report where the add-card button sits on screen.
                            .onGloballyPositioned {
                                // The bounds are reported again whenever the button's global
                                // position changes, so the receiver should keep the latest value.
                                onAddCardBounds(it.boundsInRoot())
                            },
                        icon = IconName.card,
                        enabled = !state.addingCard,
                        secondary = if (large) null else stringResource(R.string.p0_pay_no_card),
                    )
                }
                // The Pay button is enabled once a saved card is selected or a
                // direct method (cash, bank, mobile) is chosen.
                val cardReady = state.canPay && payHasCard(state) &&
                    state.selected == PayMethod.Card
                val directReady = state.canPay &&
                    (state.selected == PayMethod.Cash ||
                        state.selected == PayMethod.Bank ||
                        state.selected == PayMethod.Mobile)
                if (state.offerExpired) {
                    // offerExpired is checked before canPay, so an expired offer replaces the Pay
                    // button even when canPay is true. Because noCard is false when the offer has
                    // expired, the add-card row below is shown instead of the button.
                    PrimaryButton(
                        text = stringResource(R.string.jobs_see_offers),
                        onClick = onChooseAnother,
                    )
                } else if (state.canPay) {
                    // The button is shown whenever canPay is true but is enabled only by cardReady
                    // or directReady. For example, Card with no saved card leaves it disabled next
                    // to the add button. OmanNet is in neither check, so selecting it also leaves
                    // the button disabled. The total is formatted into the label.
                    PrimaryButton(
                        text = stringResource(
                            if (visitRule == null) R.string.pay_cta
                            else R.string.diagnosis_pay_authorise_cta,
                            state.total,
                        ),
                        onClick = onPay,
                        enabled = cardReady || directReady,
                        loading = state.paying,
                        icon = IconName.lock,
                    )
                }
                if (!large) {
                    // At normal font sizes the footnote sits under the action; the branch at the
                    // end of the bottom bar covers large fonts, so exactly one footnote is ever
                    // shown.
                    FootNote(
                        text = stringResource(R.string.pay_foot, state.techFirstName),
                        color = c.ink3,
                    )
                }
            },
            bottomBar = {
                // The charge breakdown: the job line, every agreed extra and the total.
                TikramCard(
                    padding = 16.dp,
                    gap = 10.dp,
                ) {
                    // Stacking needs both a recognised rule and a font scale of at least 1.5. For
                    // example, a scale of 1.3 with a rule still uses the inline KvRow.
                    if (stackVisitFee) {
                        DiagnosisVisitFeeRow(
                            label = state.jobLabel,
                            amount = state.jobAmount,
                        )
                    } else {
                        KvRow(state.jobLabel, state.jobAmount)
                    }
                    // Each extra is destructured into a label and a value and is drawn in list
                    // order between the job row and the total.
                    state.visitExtras.forEach { (label, value) ->
                        KvRow(
                            label,
                            value,
                            Modifier.testTag(PayVisitExtraTag),
                        )
                    }
                    // The total row is emphasized and divided from the rows above, and its value
                    // is isolated for bidirectional text just as the stacked amount is.
                    KvRow(
                        label = stringResource(R.string.pay_tot),
                        value = state.total,
                        modifier = Modifier.testTag(PayVisitTotalTag),
                        emphasized = true,
                        divided = true,
                        isolateValue = true,
                    )
                }
                // Explain the charge for a recognised diagnosis rule.
                if (visitRule != null) {
                    // The first line explains the matched rule in bold; the two muted lines after
                    // it are the same for all three rules.
                    BodyText(
                        text = stringResource(visitRule),
                        modifier = Modifier.padding(top = 8.dp),
                        bold = true,
                    )
                    BodyText(
                        text = stringResource(R.string.diagnosis_visit_only),
                        muted = true,
                    )
                    // This string is also the card row's note in diagnosis mode, so the
                    // authorisation message appears twice on this screen.
                    BodyText(
                        text = stringResource(R.string.diagnosis_pay_card_authorised),
                        muted = true,
                    )
                }

                SectionTitle(
                    stringResource(R.string.pay_how),
                    Modifier.padding(top = 18.dp, bottom = 10.dp),
                )
                state.directHeading?.let {
                    // The optional heading sits between the section title and the method card.
                    BodyText(it, Modifier.padding(bottom = 8.dp), bold = true)
                }
                val groupLabel = stringResource(R.string.pay_group)
                if (state.methods.isNotEmpty()) {
                    // The group label is resolved outside the semantics block because
                    // stringResource is composable and cannot be called inside that lambda.
                    // selectableGroup plus this label lets accessibility treat the rows as one
                    // labelled set.
                    TikramCard(
                        modifier = Modifier
                            .selectableGroup()
                            .semantics { contentDescription = groupLabel },
                        padding = 16.dp,
                        gap = 6.dp,
                    ) {
                        // The index is used only to flag the final row as last.
                        state.methods.forEachIndexed { index, ui ->
                            val isCard = ui.method == PayMethod.Card
                            // A blank last4 counts as absent, so the subtitle falls back to the
                            // brand.
                            val last4 = ui.cardLast4?.takeIf { it.isNotBlank() }
                            // This when is used as an expression with no else, so adding a
                            // PayMethod value forces a new branch here. Its result goes to
                            // MethodRow's scheme parameter.
                            val title = when (ui.method) {
                                // Every card row uses the pay_scheme_visa string as its scheme,
                                // whatever the brand; the brand shows only through the subtitle
                                // fallback and CardBrandMark.
                                PayMethod.Card -> stringResource(R.string.pay_scheme_visa)
                                PayMethod.OmanNet -> stringResource(R.string.pay_scheme_omn)
                                PayMethod.Cash -> stringResource(R.string.pay_scheme_cash)
                                PayMethod.Bank -> stringResource(R.string.pay_scheme_bank)
                                PayMethod.Mobile -> stringResource(R.string.pay_scheme_mobile)
                            }
                            // For example, a card with last4 "4242" formats pay_m_card with
                            // "4242"; a card with no last4 shows its non-blank brand, or else the
                            // scheme string. The final else is reached only by Cash.
                            val subtitle = when {
                                ui.method == PayMethod.Card && last4 != null ->
                                    stringResource(R.string.pay_m_card, last4)
                                ui.method == PayMethod.Card ->
                                    ui.brand?.takeIf { it.isNotBlank() } ?: stringResource(R.string.pay_scheme_visa)
                                ui.method == PayMethod.OmanNet -> stringResource(R.string.pay_m_omn)
                                ui.method == PayMethod.Bank -> stringResource(R.string.pay_m_bank)
                                ui.method == PayMethod.Mobile -> stringResource(R.string.pay_m_mobile)
                                else -> stringResource(R.string.pay_m_cash)
                            }
                            // Bank and Mobile rows fall through to an empty note.
                            val trailing = when {
                                ui.method == PayMethod.Card && visitRule == null -> stringResource(R.string.pay_m_cardS)
                                ui.method == PayMethod.Card -> stringResource(R.string.diagnosis_pay_card_authorised)
                                ui.method == PayMethod.OmanNet -> stringResource(R.string.pay_m_omnS)
                                ui.method == PayMethod.Cash -> stringResource(R.string.pay_m_cashS)
                                else -> ""
                            }
                            // A saved-card row is highlighted only when Card is selected and its
                            // id matches selectedPaymentMethodId, so with two saved cards at most
                            // the matching one lights up. A row without an id matches on the
                            // method alone.
                            val rowSelected = if (ui.paymentMethodId != null) {
                                state.selected == PayMethod.Card &&
                                    ui.paymentMethodId == state.selectedPaymentMethodId
                            } else {
                                state.selected == ui.method
                            }
                            // Rows with a payment method id report that id; all other rows report
                            // their PayMethod.
                            val rowClick: () -> Unit = {
                                val id = ui.paymentMethodId
                                if (id != null) onSelectCard(id) else onSelect(ui.method)
                            }
                            // The computed title goes to scheme and the subtitle goes to title.
                            // Cash rows get the warn styling, and only card rows get a brand mark,
                            // which receives a brand that may be null.
                            MethodRow(
                                scheme = title,
                                title = subtitle,
                                note = trailing,
                                selected = rowSelected,
                                onClick = rowClick,
                                warn = ui.method == PayMethod.Cash,
                                last = index == state.methods.lastIndex,
                                mark = if (isCard) {
                                    { CardBrandMark(ui.brand) }
                                } else null,
                            )
                        }
                    }
                }
                // Add a card: always reachable, also when cards exist. The
                // explicit button above is the sole add action whenever it is
                // present; suppress this row only in that branch to avoid a duplicate.
                if (!noCard) {
                    // The row appears whenever noCard is false. This includes an expired offer, a
                    // false canPay, a non-card selection, or an existing saved card.
                    TikramCard(
                        modifier = Modifier
                            .padding(top = 8.dp)
                            .onGloballyPositioned {
                                // This uses the same bounds callback as the add-card button; since
                                // only one of the two is composed, the receiver always gets the
                                // bounds of the visible control.
                                onAddCardBounds(it.boundsInRoot())
                            },
                        padding = 16.dp,
                        gap = 6.dp,
                    ) {
                        // The row is never shown as selected and is flagged as not a payment
                        // method, so it acts as an action and not as a choice. As the only row in
                        // its card, it is marked last.
                        MethodRow(
                            scheme = stringResource(R.string.pay_scheme_add),
                            title = stringResource(R.string.pay_add),
                            note = stringResource(R.string.pay_addS),
                            selected = false,
                            onClick = onAddCard,
                            last = true,
                            enabled = !state.addingCard,
                            isPaymentMethod = false,
                        )
                    }
                }
                // The hold notice: the regular wording, or the diagnosis wording
                // when a recognised diagnosis rule applies.
                if (visitRule == null) {
                    // The two branches differ only in their title and body strings; the payee is
                    // formatted into the body in both.
                    NoticeCard(
                        stringResource(R.string.pay_holdT),
                        stringResource(R.string.pay_holdS, state.payee),
                        IconName.shield,
                        Modifier.padding(top = 12.dp),
                        kind = PillKind.Neutral,
                    )
                } else {
                    NoticeCard(
                        stringResource(R.string.diagnosis_pay_hold_title),
                        stringResource(R.string.diagnosis_pay_hold_body, state.payee),
                        IconName.shield,
                        Modifier.padding(top = 12.dp),
                        kind = PillKind.Neutral,
                    )
                }

                // Refund floor + your rights, as a distinct neutral note.
                GuaranteeRightsNote(
                    floor = stringResource(R.string.guar_floor),
                    rights = stringResource(R.string.guar_rights),
                    modifier = Modifier.padding(top = 12.dp),
                )

                if (large) {
                    // At large fonts the footnote closes the bottom bar with top padding, instead
                    // of following the action in the content slot.
                    FootNote(
                        text = stringResource(R.string.pay_foot, state.techFirstName),
                        modifier = Modifier.padding(top = 12.dp),
                        color = c.ink3,
                    )
                }
            },
        )
        // Composed after ScreenContent inside the same TikramScreen.
        HomeIndicatorMock()
    }
}

/** The visit fee row for large font scales: the label on its own line, the amount right-aligned below, then a dashed rule. */
@Composable
private fun DiagnosisVisitFeeRow(
    label: String,
    amount: String,
) {
    // The palette supplies ink2 for the label and ink for the amount, so the amount reads stronger
    // than the label.
    val c = LocalTikramColors.current

    // The column's own tag is a literal, unlike the label and amount tags, which use the file's
    // constants.
    Column(
        modifier = Modifier.fillMaxWidth().testTag("pay-visit-fee-row"),
    ) {
        // The label takes the full width and may wrap to three lines, so long job labels stay
        // readable at large font scales.
        TikramText(
            text = label,
            style = TikramType.bodyMedium,
            color = c.ink2,
            modifier = Modifier
                .fillMaxWidth()
                .testTag(PayVisitFeeLabelTag),
            maxLines = 3,
        )
        // CenterEnd follows the layout direction, so the amount sits at the right edge in
        // left-to-right text and at the left edge in right-to-left text.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 4.dp)
                .testTag("pay-visit-fee-amount-row"),
            contentAlignment = Alignment.CenterEnd,
        ) {
            // The amount is bidi-isolated so its digits and currency keep their order inside
            // surrounding text of either direction.
            TikramText(
                text = bidiIsolate(amount),
                style = TikramType.bodyMedium,
                color = c.ink,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.testTag(PayVisitFeeAmountTag),
            )
        }
        // The dashed rule separates the stacked visit fee from the extras or the total that follow
        // it in the breakdown card.
        DashedRule(modifier = Modifier.padding(top = 8.dp))
    }
}
