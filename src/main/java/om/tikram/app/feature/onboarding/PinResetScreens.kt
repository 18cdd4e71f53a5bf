/*
 * Shows the PIN reset and PIN change flow as a Compose screen driven entirely by PinResetUi. The
 * current step in state.gate picks the title (titleOf), the body text (bodyOf), whether a row of
 * digit boxes appears, and which buttons PinResetActions puts in the action slot. Typed digits
 * leave through onDigits, and every button calls a callback passed in, so the caller owns the
 * state and moves the flow from step to step. gate.error is turned into a message by errorText and
 * can also flag the digit boxes as wrong. The standalone cards at the end reuse the same design
 * components for the limited-access strip, staff phone approval, owner approval and alert prompts.
 */
package om.tikram.app.feature.onboarding

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import om.tikram.app.R
import om.tikram.app.design.BackButton
import om.tikram.app.design.BodyText
import om.tikram.app.design.EmberButton
import om.tikram.app.design.GhostButton
import om.tikram.app.design.OtpBoxes
import om.tikram.app.design.OutlineButton
import om.tikram.app.design.Pill
import om.tikram.app.design.PillKind
import om.tikram.app.design.PrimaryButton
import om.tikram.app.design.ScreenContent
import om.tikram.app.design.TikramCard
import om.tikram.app.design.TikramScreen
import om.tikram.app.design.TikramText
import om.tikram.app.design.TikramType
import om.tikram.app.design.TonalButton
import om.tikram.app.design.ink
import om.tikram.app.design.LocalTikramColors
import om.tikram.app.design.statusBarInset

/**
 * Экран сброса и смены PIN. Заголовок и текст зависят от шага [PinResetGate],
 * ввод кодов и PIN идёт через [OtpBoxes], кнопки внизу — из [PinResetActions].
 */
@Composable
internal fun PinResetScreen(
    state: PinResetUi,
    onDigits: (String) -> Unit,
    onContinue: () -> Unit,
    onResend: (() -> Unit)? = null,
    onRemember: (() -> Unit)? = null,
    onCancel: () -> Unit,
    // Необязательные колбэки: кнопка показывается только если колбэк задан.
    onLock: (() -> Unit)? = null,
    onItWasMe: (() -> Unit)? = null,
    onApprove: (() -> Unit)? = null,
    onDeny: (() -> Unit)? = null,
    onBack: () -> Unit,
) {
    // The step, error and caseId used below are all read from this one gate value.
    val gate = state.gate
    // Шаги, на которых вводится код второго фактора или новый PIN.
    val codeEntry = gate.step in listOf(
        PinResetStep.PhoneCode, PinResetStep.EmailCode, PinResetStep.NewPin,
        PinResetStep.ConfirmPin, PinResetStep.ChangeCurrent,
        PinResetStep.ChangeNew, PinResetStep.ChangeConfirm,
    )
    // The steps here never appear in the codeEntry list, so at most one row of digit boxes is
    // composed, and both rows write into the same state.digits.
    val oldPin = gate.step == PinResetStep.Blocked || gate.step == PinResetStep.OwnerWait
    // titleOf only returns a resource id, which stringResource resolves here; bodyOf calls
    // stringResource itself, which is why it is composable and is called directly in this
    // function.
    val title = stringResource(titleOf(gate.step))
    val body = bodyOf(gate.step, state.maskedPhone, gate.error)
    TikramScreen {
        // The action slot gets PinResetActions with every callback, so which buttons appear
        // depends only on the step and on which optional callbacks are non-null.
        ScreenContent(
            top = statusBarInset(),
            topGap = 0.dp,
            nav = { BackButton(onBack) },
            primaryAction = { PinResetActions(state, onContinue, onResend, onRemember, onCancel, onLock, onItWasMe, onApprove, onDeny) },
        ) {
            TikramText(title, TikramType.headlineSmall, color = LocalTikramColors.current.ink)
            body?.let {
                BodyText(it, Modifier.fillMaxWidth().padding(top = 8.dp), large = true, muted = true)
            }
            // The Intro card matches PinResetLimitedStrip but with the fixed limited-body text and
            // 16.dp of top padding.
            if (gate.step == PinResetStep.Intro) {
                TikramCard(
                    modifier = Modifier.padding(top = 16.dp),
                    radius = 14.dp,
                    tonal = true,
                    padding = 12.dp,
                ) {
                    Pill(text = stringResource(R.string.pinreset_limited_pill), kind = PillKind.Warn)
                    BodyText(stringResource(R.string.pinreset_limited_body), Modifier.padding(top = 8.dp))
                }
            }
            if (codeEntry) {
                // Only PinsDiffer and WrongCurrent flag the boxes. For example, a WrongCode error
                // on PhoneCode leaves the boxes unflagged and shows only the message line below.
                OtpBoxes(
                    digits = state.digits,
                    onDigits = onDigits,
                    modifier = Modifier.padding(top = 18.dp),
                    error = gate.error == PinResetError.PinsDiffer ||
                        gate.error == PinResetError.WrongCurrent,
                    autoFocus = true,
                )
            }
            // На шагах Blocked и OwnerWait вводится прежний PIN.
            if (oldPin) {
                // On Blocked and OwnerWait only WrongCurrent flags the boxes, and the top gap is
                // 16.dp rather than 18.dp.
                OtpBoxes(
                    digits = state.digits,
                    onDigits = onDigits,
                    modifier = Modifier.padding(top = 16.dp),
                    error = gate.error == PinResetError.WrongCurrent,
                    autoFocus = true,
                )
            }
            gate.error?.let {
                BodyText(
                    stringResource(errorText(it)),
                    Modifier.fillMaxWidth().padding(top = 12.dp),
                    color = LocalTikramColors.current.error,
                    textAlign = TextAlign.Center,
                )
            }
            // The case id is shown as plain text, only on LockDone and only when it is not null.
            if (gate.step == PinResetStep.LockDone && gate.caseId != null) {
                BodyText(
                    gate.caseId,
                    Modifier.fillMaxWidth().padding(top = 12.dp),
                    muted = true,
                    textAlign = TextAlign.Center,
                )
            }
            // Leaves a fixed 12.dp gap after the last visible element, whatever the step.
            Spacer(Modifier.height(12.dp))
        }
    }
}

/**
 * Picks the buttons for each step with a when statement that lists every step the shown code
 * handles. An optional callback that is null removes its button. onContinue and onCancel are
 * always wired where their buttons appear.
 */
@Composable
private fun PinResetActions(
    state: PinResetUi,
    onContinue: () -> Unit,
    onResend: (() -> Unit)?,
    onRemember: (() -> Unit)?,
    onCancel: () -> Unit,
    onLock: (() -> Unit)?,
    onItWasMe: (() -> Unit)?,
    onApprove: (() -> Unit)?,
    onDeny: (() -> Unit)?,
) {
    val gate = state.gate
    // Продолжить можно, когда введены все шесть цифр и запрос не идёт.
    val ready = state.digits.length == 6 && !state.busy
    // ready enables Continue on the code and PIN steps and Remember on OwnerWait and Blocked. For
    // example, digits "12345" keep Continue disabled; "123456" while busy keeps it disabled and
    // shows loading; "123456" while idle enables it.
    when (gate.step) {
        // Intro has no digit entry, so only busy disables Continue here.
        PinResetStep.Intro -> PrimaryButton(
            text = stringResource(R.string.pinreset_continue),
            onClick = onContinue,
            enabled = !state.busy,
            loading = state.busy,
        )
        PinResetStep.PhoneCode, PinResetStep.EmailCode -> {
            PrimaryButton(
                text = stringResource(R.string.pinreset_continue),
                onClick = onContinue,
                enabled = ready,
                loading = state.busy,
            )
            // Resend depends only on busy, not on how many digits have been typed.
            if (onResend != null) {
                GhostButton(
                    text = stringResource(R.string.pinreset_resend),
                    onClick = onResend,
                    enabled = !state.busy,
                )
            }
        }
        PinResetStep.NewPin,
        PinResetStep.ConfirmPin,
        PinResetStep.ChangeCurrent,
        PinResetStep.ChangeNew,
        PinResetStep.ChangeConfirm -> PrimaryButton(
            text = stringResource(R.string.pinreset_continue),
            onClick = onContinue,
            enabled = ready,
            loading = state.busy,
        )
        // Remember needs all six digits of the old PIN. Cancel has no enabled flag, so it stays
        // clickable even while busy.
        PinResetStep.OwnerWait -> {
            if (onRemember != null) {
                GhostButton(
                    text = stringResource(R.string.pinreset_remember),
                    onClick = onRemember,
                    enabled = ready,
                )
            }
            GhostButton(
                text = stringResource(R.string.pinreset_cancel),
                onClick = onCancel,
            )
        }
        // Blocked adds the lock button between Remember and Cancel. It receives no enabled or
        // loading argument, so busy does not change it.
        PinResetStep.Blocked -> {
            if (onRemember != null) {
                GhostButton(
                    text = stringResource(R.string.pinreset_remember),
                    onClick = onRemember,
                    enabled = ready,
                )
            }
            if (onLock != null) {
                EmberButton(text = stringResource(R.string.pinreset_lock), onClick = onLock, icon = null)
            }
            GhostButton(
                text = stringResource(R.string.pinreset_cancel),
                onClick = onCancel,
            )
        }
        // The three finishing steps reuse onContinue under the done label. No enabled flag is
        // passed, so busy does not disable the button.
        PinResetStep.Done,
        PinResetStep.ChangeDone,
        PinResetStep.LockDone -> PrimaryButton(
            text = stringResource(R.string.ob07_done),
            onClick = onContinue,
        )
        // If both callbacks are null, the Alert step shows no buttons at all.
        PinResetStep.Alert -> {
            if (onItWasMe != null) {
                TonalButton(text = stringResource(R.string.pinreset_it_was_me), onClick = onItWasMe)
            }
            if (onLock != null) {
                EmberButton(text = stringResource(R.string.pinreset_lock), onClick = onLock, icon = null)
            }
        }
        // Both buttons are disabled while busy, but neither receives a loading argument here,
        // unlike PinResetApprovalCard.
        PinResetStep.OwnerPrompt -> {
            if (onApprove != null) {
                PrimaryButton(
                    text = stringResource(R.string.pinreset_approve),
                    onClick = onApprove,
                    enabled = !state.busy,
                )
            }
            if (onDeny != null) {
                OutlineButton(text = stringResource(R.string.pinreset_deny), onClick = onDeny, enabled = !state.busy)
            }
        }
        // The lock button shows loading while busy but receives no enabled flag here, and Cancel
        // stays clickable.
        PinResetStep.LockConfirm -> {
            if (onLock != null) {
                EmberButton(
                    text = stringResource(R.string.pinreset_lock),
                    onClick = onLock,
                    icon = null,
                    loading = state.busy,
                )
            }
            GhostButton(
                text = stringResource(R.string.pinreset_cancel),
                onClick = onCancel,
            )
        }
    }
}

/**
 * Карточка с предупреждающей плашкой и поясняющим текстом [text].
 */
@Composable
fun PinResetLimitedStrip(text: String, modifier: Modifier = Modifier) {
    // Same warning pill as the Intro card, but the caller supplies the text and the padding.
    TikramCard(modifier = modifier, radius = 14.dp, tonal = true, padding = 12.dp) {
        Pill(text = stringResource(R.string.pinreset_limited_pill), kind = PillKind.Warn)
        BodyText(text, Modifier.padding(top = 8.dp))
    }
}

/**
 * Карточка подтверждения входа с телефона сотрудника: разрешить или отказать.
 */
@Composable
fun StaffPhoneApprovalCard(
    line: String,
    busy: Boolean,
    onAllow: () -> Unit,
    onNotHer: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // busy disables both buttons, and only the allow button shows the loading state.
    TikramCard(modifier = modifier, radius = 14.dp, padding = 12.dp) {
        BodyText(line)
        Spacer(Modifier.height(12.dp))
        PrimaryButton(
            text = stringResource(R.string.staff_phone_allow),
            onClick = onAllow,
            enabled = !busy,
            loading = busy,
        )
        Spacer(Modifier.height(8.dp))
        OutlineButton(
            text = stringResource(R.string.staff_phone_not_her),
            onClick = onNotHer,
            enabled = !busy,
        )
    }
}

/**
 * Карточка, в которой владелец одобряет или отклоняет запрос на сброс PIN.
 */
@Composable
fun PinResetApprovalCard(
    line: String,
    busy: Boolean,
    onApprove: () -> Unit,
    onDeny: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Uses the same busy pattern as StaffPhoneApprovalCard, with a fixed title and explanation
    // around the caller's line.
    TikramCard(modifier = modifier, radius = 14.dp, padding = 12.dp) {
        TikramText(
            stringResource(R.string.pinreset_owner_prompt_title),
            TikramType.titleLarge,
            color = LocalTikramColors.current.ink,
        )
        BodyText(line, Modifier.padding(top = 6.dp))
        BodyText(
            stringResource(R.string.pinreset_owner_prompt_body),
            Modifier.padding(top = 6.dp, bottom = 12.dp),
            muted = true,
        )
        PrimaryButton(
            text = stringResource(R.string.pinreset_approve),
            onClick = onApprove,
            enabled = !busy,
            loading = busy,
        )
        Spacer(Modifier.height(8.dp))
        OutlineButton(
            text = stringResource(R.string.pinreset_deny),
            onClick = onDeny,
            enabled = !busy,
        )
    }
}

/**
 * Карточка тревоги: подтвердить, что сброс начат самим владельцем, или
 * заблокировать доступ.
 */
@Composable
fun PinResetAlertCard(
    onItWasMe: () -> Unit,
    onLock: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // No busy parameter is passed, so neither button is disabled or shows loading here.
    TikramCard(modifier = modifier, radius = 14.dp, padding = 12.dp) {
        TikramText(
            stringResource(R.string.pinreset_alert_title),
            TikramType.titleLarge,
            color = LocalTikramColors.current.ink,
        )
        BodyText(
            stringResource(R.string.pinreset_alert_body),
            Modifier.padding(top = 6.dp, bottom = 12.dp),
            muted = true,
        )
        TonalButton(text = stringResource(R.string.pinreset_it_was_me), onClick = onItWasMe)
        Spacer(Modifier.height(8.dp))
        EmberButton(text = stringResource(R.string.pinreset_lock), onClick = onLock, icon = null)
    }
}

/**
 * Because the when is an expression, every PinResetStep value needs a branch, so adding a step
 * fails to compile until it gets a title. Several steps share titles; for example, ChangeCurrent
 * and ChangeDone both use the change title.
 */
private fun titleOf(step: PinResetStep): Int = when (step) {
    PinResetStep.Intro -> R.string.pinreset_intro_title
    PinResetStep.PhoneCode -> R.string.pinreset_phone_title
    PinResetStep.EmailCode -> R.string.pinreset_email_title
    PinResetStep.NewPin, PinResetStep.ChangeNew -> R.string.pinreset_new_title
    PinResetStep.ConfirmPin, PinResetStep.ChangeConfirm -> R.string.pinreset_confirm_title
    PinResetStep.ChangeCurrent, PinResetStep.ChangeDone -> R.string.pinreset_change_title
    PinResetStep.OwnerWait -> R.string.pinreset_owner_title
    PinResetStep.Blocked -> R.string.pinreset_blocked_title
    PinResetStep.Done -> R.string.pinreset_done_title
    PinResetStep.LockDone, PinResetStep.LockConfirm -> R.string.pinreset_lock_title
    PinResetStep.Alert -> R.string.pinreset_alert_title
    PinResetStep.OwnerPrompt -> R.string.pinreset_owner_prompt_title
}

/**
 * Текст под заголовком. Пустой или отсутствующий [maskedPhone] не выводится.
 */
@Composable
private fun bodyOf(step: PinResetStep, maskedPhone: String?, error: PinResetError?): String? {
    // With a non-blank masked phone, the PhoneCode body is the phone on the first line and the
    // prompt on the second. With null or a blank string, listOfNotNull drops it and only the
    // prompt remains, with no leading newline.
    val phone = maskedPhone?.takeIf { it.isNotBlank() }
    // The returned null on Blocked is what makes PinResetScreen skip the body text entirely.
    return when (step) {
        PinResetStep.Intro -> stringResource(R.string.pinreset_intro_body)
        PinResetStep.PhoneCode -> listOfNotNull(
            phone,
            stringResource(R.string.pinreset_phone_body),
        ).joinToString("\n")
        PinResetStep.EmailCode -> stringResource(R.string.pinreset_email_body)
        PinResetStep.NewPin, PinResetStep.ChangeNew -> stringResource(R.string.pinreset_new_sub)
        PinResetStep.ConfirmPin, PinResetStep.ChangeConfirm -> stringResource(R.string.pinreset_confirm_title)
        PinResetStep.ChangeCurrent -> stringResource(R.string.pinreset_change_body)
        PinResetStep.OwnerWait -> stringResource(R.string.pinreset_owner_body)
        // Пояснение к блокировке — только без ошибки или при NoSecondFactor / SmsAlone.
        PinResetStep.Blocked ->
            if (error == null || error == PinResetError.NoSecondFactor || error == PinResetError.SmsAlone) {
                stringResource(R.string.pinreset_blocked_body)
            } else {
                null
            }
        PinResetStep.Done -> stringResource(R.string.pinreset_done_body)
        PinResetStep.ChangeDone -> stringResource(R.string.pinreset_change_saved)
        PinResetStep.LockDone, PinResetStep.LockConfirm -> stringResource(R.string.pinreset_lock_body)
        PinResetStep.Alert -> stringResource(R.string.pinreset_alert_body)
        PinResetStep.OwnerPrompt -> stringResource(R.string.pinreset_owner_prompt_body)
    }
}

/**
 * As an expression, the when needs a branch for every PinResetError value. Short and Failed both
 * map to the same not-done message.
 */
private fun errorText(error: PinResetError): Int = when (error) {
    PinResetError.SmsAlone -> R.string.pinreset_refused
    PinResetError.WaitDoesNotFinish -> R.string.pinreset_wait
    PinResetError.SameDevice -> R.string.pinreset_same_device
    PinResetError.PinsDiffer -> R.string.pinreset_mismatch
    PinResetError.WrongCurrent -> R.string.pinreset_change_wrong
    PinResetError.Short -> R.string.pinreset_not_done
    PinResetError.Unavailable -> R.string.pinreset_lock_unavailable
    PinResetError.Failed -> R.string.pinreset_not_done
    PinResetError.WrongCode -> R.string.pinreset_err_wrong_code
    PinResetError.CodeExpired -> R.string.pinreset_err_code_expired
    PinResetError.Locked -> R.string.pinreset_err_locked
    PinResetError.NotSent -> R.string.pinreset_err_not_sent
    PinResetError.NoSecondFactor -> R.string.pinreset_err_no_second_factor
    PinResetError.NeedsSupport -> R.string.pinreset_err_needs_support
    PinResetError.Limit -> R.string.pinreset_err_limit
    PinResetError.Expired -> R.string.pinreset_err_expired
    PinResetError.Denied -> R.string.pinreset_err_denied
    PinResetError.Ended -> R.string.pinreset_err_ended
}
