package om.tikram.app.flow

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import om.tikram.app.data.msg.AccountSwitchState
import om.tikram.app.design.AppLanguage
import om.tikram.app.feature.onboarding.LanguageOption
import om.tikram.app.feature.onboarding.LanguagePickerScreen
import om.tikram.app.feature.onboarding.LanguageUiState
import om.tikram.app.feature.onboarding.PhoneError
import om.tikram.app.feature.onboarding.PhoneScreen
import om.tikram.app.feature.onboarding.PhoneUiState
import om.tikram.app.feature.onboarding.Role
import om.tikram.app.feature.onboarding.RoleScreen
import om.tikram.app.feature.onboarding.RoleUiState

/** Interval between PIN-reset approval polls. */
internal const val PIN_RESET_APPROVALS_POLL_MS = 10_000L

/** Derive the language picker's [LanguageUiState]: one option per app language,
 *  labelled with its native-name string resource. */
@Composable
internal fun languageState(selected: String): LanguageUiState {
    // stringResource runs inside the inline map during composition, so the labels follow the
    // current locale on each recomposition.
    val options = AppLanguage.codes.map { code ->
        LanguageOption(code = code, native = stringResource(AppLanguage.nativeName(code)))
    }
    return LanguageUiState(options = options, selected = selected)
}

/** Language picker. Continuing advances to the first welcome page. */
@Composable
fun LanguageRoute(language: String, onLanguage: (String) -> Unit, go: (String) -> Unit) {
    val state = languageState(language)
    val onC = remember(go) { { go("ob-03a-welcome-1") } }
    LanguagePickerScreen(state = state, onLanguage = onLanguage, onContinue = onC)
}

/** Role selection. Continuing advances to the phone step. */
@Composable
fun RoleRoute(model: FlowModel, go: (String) -> Unit, back: (() -> Unit)?) {
    val session by model.backend.session.state.collectAsStateWithLifecycle()
    val state = RoleUiState(model.role)
    // A signed-in session keeps the role it already has.
    val onS = { r: Role -> if (!session.signedIn) model.role = r }
    val onC = remember(go) { { go("ob-05-phone") } }
    RoleScreen(state = state, onSelect = onS, onContinue = onC, onBack = back)
}

/**
 * Phone entry. Sending goes through [FlowModel.sendCode]; only its success callback
 * advances to the OTP step. Leaving via back also cancels a pending send.
 */
@Composable
fun PhoneRoute(model: FlowModel, go: (String) -> Unit, back: (() -> Unit)?) {
    // While the send lockout is running, the error names it instead of the model's own error.
    val nowMs by rememberElapsedClock()
    // Recomputed on each clock tick; zero or less means no lockout, and the normal error and the
    // send flow apply again.
    val lockedForS = model.phoneLockSecondsLeft(nowMs)
    val swapState by model.backend.session.accountSwitchState.collectAsStateWithLifecycle()
    // Exists only when a back action is given; it cancels any pending send before leaving, so no
    // late success callback navigates to the OTP step afterwards.
    val onBack = back?.let { b -> remember(model, b) { { model.cancelSend(); b() } } }
    val state = PhoneUiState(
        digits = model.phoneDigits,
        error = if (lockedForS > 0) PhoneError.TooMany else model.phoneError,
        sending = model.phoneSending,
        offline = model.phoneOffline,
        whatsAppAvailable = whatsAppSignInShown(),
        lockedForS = lockedForS,
        // An account switch that is checking or draining locks the form like a pending request.
        accountSwitchPending = swapState == AccountSwitchState.Checking ||
            swapState == AccountSwitchState.Draining,
        accountSwitchNeedsRecovery = swapState == AccountSwitchState.NeedsRecovery,
    )
    val onD = remember(model) {
        { d: String ->
            model.phoneDigits = d
            // Any edit clears the model's error, but the TooMany error is derived from the lockout
            // clock above, so editing cannot hide a running lockout.
            model.phoneError = null
            model.phoneOffline = false // editing the number re-arms a fresh attempt
        }
    }
    // The OTP route is reached only from the success callback; a failed send leaves this screen in
    // place.
    val onS = remember(model, go) { { model.sendCode { go("ob-06-otp") } } }
    PhoneScreen(state = state, onDigits = onD, onSend = onS, onBack = onBack)
    // While a send is in flight, system back also cancels it.
    BackHandler(enabled = onBack != null && model.phoneSending) { onBack?.invoke() }
}
