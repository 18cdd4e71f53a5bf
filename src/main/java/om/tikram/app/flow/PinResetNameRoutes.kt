package om.tikram.app.flow

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import om.tikram.app.feature.onboarding.NameScreen
import om.tikram.app.feature.onboarding.NameSource
import om.tikram.app.feature.onboarding.NameUiState
import om.tikram.app.feature.onboarding.PinResetScreen
import om.tikram.app.feature.onboarding.PinResetStep
import om.tikram.app.feature.onboarding.PinResetUi

/**
 * Wires the PIN reset screen to FlowModel: the UI state is rebuilt from model fields on each
 * composition, and every handler only calls the model, so the screen updates through
 * recomposition.
 */
@Composable
internal fun PinResetRoute(model: FlowModel, back: () -> Unit, onUnlocked: () -> Unit) {
    val session by model.backend.session.state.collectAsStateWithLifecycle()
    val now by rememberElapsedClock()
    // Back and Done both cancel the reset before navigating, so an abandoned reset is not left in
    // the model.
    val leave = remember(model, back) { { model.cancelPinReset(); back() } }
    // maskedPhone is null while the session has no current user (session.me is null); the rest
    // comes straight from the model.
    val ui = PinResetUi(
        gate = model.pinResetGate,
        digits = model.pinResetDigits,
        maskedPhone = session.me?.phoneMasked,
        busy = model.pinResetBusy,
    )
    // Keeps digits only, capped at six: "12-34 5678" becomes "123456".
    val onDigits = remember(model) {
        { value: String -> model.pinResetDigits = value.filter(Char::isDigit).take(6) }
    }
    val onSubmit = remember(model, leave) {
        {
            // Read the step before submitting, because submitPinReset may move it on; only a
            // submit from one of the three finished pages leaves the flow.
            val wasDone = model.pinResetGate.step == PinResetStep.Done
                || model.pinResetGate.step == PinResetStep.LockDone
                || model.pinResetGate.step == PinResetStep.ChangeDone
            // leave is passed as the completion callback, so the flow exits only after
            // submitPinReset invokes it, and only if it started from a finished page.
            model.submitPinReset { if (wasDone) leave() }
        }
    }
    val onResend = remember(model) { { model.resendPinResetCode() } }
    // onUnlocked is handed to rememberOldPin, which decides when navigation to the unlocked screen
    // happens.
    val onRememberOld = remember(model, onUnlocked) { { model.rememberOldPin(onUnlocked) } }
    // One button has two roles: on the LockConfirm step it confirms the lock, on any other step it
    // calls openPinResetLock.
    val onLock = remember(model) {
        { if (model.pinResetGate.step == PinResetStep.LockConfirm) model.confirmPinResetLock() else model.openPinResetLock() }
    }
    val onAcknowledge = remember(model) { { model.acknowledgePinReset() } }
    val onApprove = remember(model) { { model.approveShownReset() } }
    val onDeny = remember(model) { { model.denyShownReset() } }
    // Back and Cancel share leave, so both cancel the reset in the model before navigating.
    PinResetScreen(
        state = ui,
        onDigits = onDigits,
        onContinue = onSubmit,
        onResend = onResend,
        onRemember = onRememberOld,
        onBack = leave,
        onLock = onLock,
        onItWasMe = onAcknowledge,
        onApprove = onApprove,
        onDeny = onDeny,
        onCancel = leave,
    )
}

/**
 * Reuses PinResetScreen for a PIN change, passing only the digits, continue, back and cancel
 * handlers and no masked phone.
 */
@Composable
internal fun PinChangeRoute(model: FlowModel, back: () -> Unit) {
    // The change flow is also cancelled through cancelPinReset before back runs.
    val leave = remember(model, back) { { model.cancelPinReset(); back() } }
    val ui = PinResetUi(
        gate = model.pinResetGate,
        digits = model.pinResetDigits,
        busy = model.pinResetBusy,
    )
    // Same rule as the reset route: digits only, at most six.
    val onDigits = remember(model) {
        { value: String -> model.pinResetDigits = value.filter(Char::isDigit).take(6) }
    }
    val onSubmit = remember(model, leave) {
        {
            // Leave only when submitting from the finished page.
            val wasDone = model.pinResetGate.step == PinResetStep.ChangeDone
            // Uses submitPinChange instead of submitPinReset; leave again runs only from its
            // completion callback.
            model.submitPinChange { if (wasDone) leave() }
        }
    }
    PinResetScreen(
        state = ui,
        onDigits = onDigits,
        onContinue = onSubmit,
        onBack = leave,
        onCancel = leave,
    )
}

/**
 * Shows the name step, prefilled from the verified account name until the user types their own.
 */
@Composable
internal fun NameRoute(model: FlowModel, go: (String) -> Unit, back: () -> Unit) {
    val session by model.backend.session.state.collectAsStateWithLifecycle()
    // An empty string when verifiedCurrentName returns null, so the field is never null.
    val prefill = verifiedCurrentName(session).orEmpty()
    // A null model.name means untouched. For example, with name null and prefill "X", the field
    // shows "X" with source Account; after any edit, source becomes null.
    val state = NameUiState(
        name = model.name ?: prefill,
        source = if (model.name == null && prefill.isNotBlank()) NameSource.Account else null,
        saving = model.nameSaving,
        error = model.nameError,
    )
    // Any edit clears the previous error.
    val onName = remember(model) { { value: String -> model.name = value; model.nameError = null } }
    // Keyed on prefill so an unedited field saves the latest account name.
    val onSave = remember(model, prefill, go) { { model.saveName(model.name ?: prefill) { model.afterName(go) } } }
    // afterName(go) runs only from saveName's completion callback, so navigation waits for the
    // save.
    NameScreen(state, onName, onSave, back)
}
