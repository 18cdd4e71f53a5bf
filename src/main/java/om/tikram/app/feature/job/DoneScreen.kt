/*
 * Builds the done screen from DoneUiState and a few flags the caller passes in. The only local
 * state is the "what's wrong" form, which is kept saveable. The content sections come from
 * `doneContentSections`, called with whether `careTitle` is set, and are drawn in the order it
 * returns. After them, one `when` over `canConfirm` and `jobDonePhase` picks a single action area:
 * waiting for the owner, one of the return-visit phases, the confirm-or-report check, or else
 * rating. The caller handles attachments; the screen only shows whether a photo or voice note is
 * attached and whether attaching failed.
 */
package om.tikram.app.feature.job

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import om.tikram.app.R
import om.tikram.app.design.Banner
import om.tikram.app.design.BannerKind
import om.tikram.app.design.Chip
import om.tikram.app.design.ChipRow
import om.tikram.app.design.ChipStyle
import om.tikram.app.design.Field
import om.tikram.app.design.GhostButton
import om.tikram.app.design.HomeIndicatorMock
import om.tikram.app.design.IconName
import om.tikram.app.design.LocalTikramColors
import om.tikram.app.design.PrimaryButton
import om.tikram.app.design.ScreenContent
import om.tikram.app.design.TikramAppBar
import om.tikram.app.design.TikramCard
import om.tikram.app.design.TikramScreen
import om.tikram.app.design.TikramText
import om.tikram.app.design.TikramType
import om.tikram.app.design.TonalButton
import om.tikram.app.design.ink
import om.tikram.app.design.ink2
import om.tikram.app.feature.concern.ReportConcernButton

/** What the household can say is still wrong, as the done check sends it. */
private val WRONG_KINDS = listOf(
    "not_fixed" to R.string.jbd_wrong_not_fixed,
    "damage" to R.string.jbd_wrong_damage,
    "other" to R.string.jbd_wrong_other,
)

/**
 * The visit is done: the receipt (direct pay, the card payment, the visit fee), the home-care
 * prompt, before and after, the checklist, the guarantee and a concern, in [doneContentSections]'
 * order. Awaiting confirmation, a member who may pay confirms the work, asks for time to check it,
 * or says what is still wrong (with a photo or the latest voice note); a return visit the pro
 * proposes is accepted here, and a declined one is handed to us. Once confirmed, the visit is rated.
 */
@Composable
fun DoneScreen(
    state: DoneUiState,
    onHome: () -> Unit,
    onConfirmWorks: () -> Unit,
    onRate: () -> Unit,
    onVisitContinue: () -> Unit,
    onVisitHours: (Int) -> Unit,
    onVisitWrong: (String, String) -> Unit,
    onVisitResumeWrong: () -> Unit,
    onWrongPhoto: () -> Unit,
    onWrongVoice: () -> Unit,
    wrongPhotoAttached: Boolean,
    wrongVoiceAttached: Boolean,
    attachmentFailed: Boolean,
    onVisitAccept: () -> Unit,
    onResolution: (String) -> Unit,
    careTitle: String? = null,
    onCareAccept: () -> Unit = {},
    onCareDecline: () -> Unit = {},
    onConcernOpen: () -> Unit = {},
    contactBlocked: Boolean = false,
    customerNotes: (@Composable () -> Unit)? = null,
) {
    val c = LocalTikramColors.current
    // The three form values use `rememberSaveable`, so an open form with its kind and text
    // survives recreation of the activity.
    var wrongOpen by rememberSaveable { mutableStateOf(false) }
    // The form starts on the first kind, "not_fixed". The selected key is what `onVisitWrong`
    // receives as its first argument.
    var wrongKind by rememberSaveable { mutableStateOf(WRONG_KINDS.first().first) }
    // The text is kept as typed and is trimmed only when it is sent.
    var wrongText by rememberSaveable { mutableStateOf("") }
    TikramScreen {
        ScreenContent(
            statusBarInset = om.tikram.app.design.statusBarInset(),
            header = { TikramAppBar(stringResource(R.string.jbd_title), onBack = onHome) },
        ) {
            VisitTechCard(state.tech)
            if (state.time.isNotBlank()) TikramText(state.time, TikramType.bodyMedium, color = c.ink2)
            // A payment failure appears as an error banner above all sections.
            state.payFailure?.let { Banner(it, BannerKind.Error) }
            // The list is recomputed on every composition. A section that isn't in the list isn't
            // drawn.
            doneContentSections(state, careTitle != null).forEach { section ->
                when (section) {
                    // Even when listed, this section draws nothing if `directPay` is null.
                    DoneContentSection.DirectPay -> state.directPay?.let { DirectPayStrip(it) }
                    DoneContentSection.Payment -> DonePaymentCard(state)
                    DoneContentSection.CarePrompt -> TikramCard {
                        // `orEmpty()` only handles the nullable type. If this section ever comes
                        // with a null title, the heading is empty.
                        TikramText(careTitle.orEmpty(), TikramType.titleMedium, color = c.ink)
                        TikramText(stringResource(R.string.hc_follow), TikramType.bodyMedium, color = c.ink2)
                        ChipRow {
                            Chip(stringResource(R.string.hc_turn_on), onClick = onCareAccept)
                            Chip(stringResource(R.string.hc_no), onClick = onCareDecline)
                        }
                    }
                    // The before and after chips have no click handler here.
                    DoneContentSection.BeforeAfter -> ChipRow {
                        Chip(stringResource(R.string.jbd_before), icon = IconName.camera)
                        Chip(stringResource(R.string.jbd_after), icon = IconName.camera)
                    }
                    DoneContentSection.Checklist -> TikramCard {
                        TikramText(stringResource(R.string.jbd_checklist), TikramType.titleMedium, color = c.ink)
                        state.checklist.forEach { TikramText("✓ $it", TikramType.bodyMedium, color = c.ink2) }
                    }
                    // While awaiting confirmation, this line shows the guarantee length in days,
                    // with a null count shown as 0. After that it shows the `guaranteeUntil` date.
                    DoneContentSection.Guarantee -> TikramText(
                        if (state.awaitingConfirm) stringResource(R.string.jbd_guarantee_days, state.guaranteeDays ?: 0)
                        else stringResource(R.string.jbl_guarantee, state.guaranteeUntil),
                        TikramType.bodyMedium,
                        color = c.ink2,
                    )
                    // The concern button is hidden when contact is blocked, even though the
                    // section stays in the list.
                    DoneContentSection.Concern -> if (!contactBlocked) ReportConcernButton(onConcernOpen)
                }
            }
            state.jobRef?.let { TikramText(stringResource(R.string.jobs_ref, it), TikramType.bodySmall, color = c.ink2) }
            when {
                // A member who may not pay waits for the one who does.
                !state.canConfirm -> state.ownerName?.let {
                    TikramText(stringResource(R.string.jbd_owner_confirms, it), TikramType.bodyMedium, color = c.ink2)
                }
                state.jobDonePhase == "return_proposed" -> {
                    TikramText(stringResource(R.string.jd_return_proposed), TikramType.bodyMedium, color = c.ink)
                    state.returnStartAt?.let {
                        // The end time is appended as a dash suffix. A start of "10:00" with an
                        // end of "12:00" gives "10:00" and " – 12:00"; with no end, the suffix is
                        // empty. No time line appears without a start.
                        TikramText(stringResource(R.string.jd_return_time, it, state.returnEndAt?.let { end -> " – $end" }.orEmpty()), TikramType.bodyMedium, color = c.ink2)
                    }
                    PrimaryButton(stringResource(R.string.jd_return_accepted), onVisitAccept)
                }
                state.jobDonePhase == "return_declined" -> {
                    TikramText(stringResource(R.string.jd_notice_return_declined), TikramType.bodyMedium, color = c.ink)
                    // After a declined return visit, the only action passes the resolution key
                    // "concern" to the caller.
                    PrimaryButton(stringResource(R.string.jbd_ask_us), { onResolution("concern") })
                }
                state.jobDonePhase == "return_requested" || state.jobDonePhase == "concern" -> {
                    // Both phases share one branch that only reports status. The text picks the
                    // concern wording or the return-requested wording, and no button is drawn.
                    TikramText(stringResource(if (state.jobDonePhase == "concern") R.string.jd_concern_direct else R.string.jd_return_requested_direct), TikramType.bodyMedium, color = c.ink)
                    state.proReplyDueAt?.let { TikramText(stringResource(R.string.jd_reply_due, it), TikramType.bodySmall, color = c.ink2) }
                    if (state.payoutFrozen) TikramText(stringResource(R.string.jbd_payout_frozen), TikramType.bodySmall, color = c.ink2)
                }
                // The `when` takes the first branch that matches. A member who can't confirm
                // therefore never sees these buttons, and the return phases above take priority
                // over `awaitingConfirm`. Anything that matches no branch falls through to the
                // rating button.
                state.awaitingConfirm || state.jobDonePhase == "checking" -> {
                    // When `doneCheckingDeadlines` returns null, the deadline line is left out.
                    doneCheckingDeadlines(state)?.let { (check, final) ->
                        TikramText(stringResource(R.string.jbd_check_due, check, final), TikramType.bodyMedium, color = c.ink2)
                    }
                    PrimaryButton(stringResource(R.string.jbd_works), onConfirmWorks)
                    // "Not sure yet" is offered only before the check has started. It returns the
                    // suggested hours from the state unchanged.
                    if (state.jobDonePhase != "checking") {
                        TonalButton(stringResource(R.string.jbd_not_sure, state.checkSuggestedHours), { onVisitHours(state.checkSuggestedHours) })
                    }
                    if (!wrongOpen) {
                        GhostButton(stringResource(R.string.jd_what_wrong), {
                            // Reporting again after a "not sure yet" picks the check up where it stood.
                            if (state.jobDonePhase == "checking") onVisitResumeWrong()
                            wrongOpen = true
                        })
                    } else {
                        ChipRow {
                            // Each kind has a chip, and the chip matching `wrongKind` is shown as
                            // selected. A tap changes only the local choice.
                            WRONG_KINDS.forEach { (kind, label) ->
                                Chip(stringResource(label), style = if (wrongKind == kind) ChipStyle.Selected else ChipStyle.Plain, onClick = { wrongKind = kind })
                            }
                        }
                        Field(stringResource(R.string.jbd_wrong_hint), wrongText, { wrongText = it }, multiline = true)
                        ChipRow {
                            Chip(stringResource(if (wrongPhotoAttached) R.string.jbd_attached_photo else R.string.jbd_add_photo), icon = IconName.camera, onClick = onWrongPhoto)
                            Chip(stringResource(if (wrongVoiceAttached) R.string.jbd_attached_voice else R.string.jbd_add_voice), icon = IconName.mic, onClick = onWrongVoice)
                        }
                        if (attachmentFailed) Banner(stringResource(R.string.jbd_attach_failed), BannerKind.Error)
                        // Sending passes the kind and the trimmed text, which may be empty.
                        // Nothing here closes the form or clears its fields.
                        PrimaryButton(stringResource(R.string.jbd_wrong_send), { onVisitWrong(wrongKind, wrongText.trim()) })
                    }
                    // "Continue" appears only in the checking phase, below the report form.
                    if (state.jobDonePhase == "checking") GhostButton(stringResource(R.string.jbd_continue), onVisitContinue)
                }
                else -> PrimaryButton(stringResource(R.string.jbr_title), onRate)
            }
            // Unlike the concern button, the notes slot here is not gated on `contactBlocked`.
            customerNotes?.invoke()
        }
        HomeIndicatorMock()
    }
}

/** The payment card: the missing-payment line, or the amount, the card and its hold, and the visit fee. */
@Composable
private fun DonePaymentCard(state: DoneUiState) {
    val c = LocalTikramColors.current
    TikramCard {
        // `donePaymentBody` picks the body. A null result leaves the card empty.
        when (donePaymentBody(state)) {
            DonePaymentBody.MissingLine -> TikramText(stringResource(R.string.jbd_pay_missing), TikramType.bodyMedium, color = c.ink)
            DonePaymentBody.Cards -> {
                // A blank amount hides the amount line, while the notices below still show.
                if (state.amount.isNotBlank()) TikramText(state.amount, TikramType.titleMedium, color = c.ink)
                when (donePayNotice(state)) {
                    // The card notices use `capturedCardSuffix` on the last four digits, and
                    // `orEmpty()` drops the suffix when that returns null. A pending payment also
                    // names `holdUntil`.
                    DonePayNotice.CardPending -> TikramText(
                        stringResource(R.string.jbd_pay_held, capturedCardSuffix(state.cardLast4).orEmpty(), state.holdUntil),
                        TikramType.bodyMedium, color = c.ink2,
                    )
                    DonePayNotice.CardCaptured -> TikramText(
                        stringResource(R.string.jbd_pay_captured, capturedCardSuffix(state.cardLast4).orEmpty()),
                        TikramType.bodyMedium, color = c.ink2,
                    )
                    DonePayNotice.Direct -> TikramText(stringResource(R.string.jbd_pay_direct), TikramType.bodyMedium, color = c.ink2)
                    null -> Unit
                }
                // The visit-fee line shows only when `diagnosisVisitAmount` is set. The notice
                // `Direct` picks the direct wording, and any other result, including null, picks
                // the charged wording.
                state.diagnosisVisitAmount?.let { visit ->
                    TikramText(
                        stringResource(
                            if (doneVisitNotice(state) == DoneVisitNotice.Direct) R.string.jbd_visit_direct else R.string.jbd_visit_charged,
                            visit,
                        ),
                        TikramType.bodyMedium, color = c.ink2,
                    )
                    if (state.diagnosisVisitWithExtras) TikramText(stringResource(R.string.jbd_visit_extras), TikramType.bodySmall, color = c.ink2)
                }
            }
            null -> Unit
        }
    }
}
