/*
 * Two composable routes that turn FlowModel state into screen state for the one-time-code and PIN
 * onboarding screens, and map screen callbacks to model calls and route names. Both read a
 * remembered elapsed clock so that countdowns and lock times come from its current value. The PIN
 * route also asks the session for unlock status while entering a PIN and uses it to hide messages
 * and block typing during waits or re-authentication.
 */
package om.tikram.app.flow

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import om.tikram.app.design.formatOmaniMobile
import om.tikram.app.feature.onboarding.OtpScreen
import om.tikram.app.feature.onboarding.OtpUiState
import om.tikram.app.feature.onboarding.PinScreen
import om.tikram.app.feature.onboarding.PinStage
import om.tikram.app.feature.onboarding.PinUiState

@Composable
internal fun OtpRoute(model: FlowModel, go: (String) -> Unit, back: (() -> Unit)?) {
    val now = rememberElapsedClock()
    // Both the WhatsApp action and Back use this, so the OTP step is always left in the model
    // before navigating; when back is null, leaveOtp still runs but nothing navigates.
    val changePhone: () -> Unit = {
        model.leaveOtp()
        back?.invoke()
    }
    val state = OtpUiState(
        phone = formatOmaniMobile(model.phoneDigits),
        digits = model.otpDigits,
        resendInS = secondsUntil(model.otpResendAt, now.value),
        verifying = model.verifying,
        error = model.otpError,
        triesLeft = model.otpTriesLeft,
        lockedForS = model.otpLockSecondsLeft(now.value),
        whatsAppAvailable = whatsAppSignInShown(),
    )
    // Passing null for onBack when no back callback exists gives the screen no Back action at all.
    OtpScreen(
        state = state,
        onDigits = { digits ->
            model.typeOtp(digits) { go("ob-07-pin") }
        },
        onWhatsApp = changePhone,
        onResend = { model.resendCode() },
        onBack = if (back == null) null else changePhone,
    )
}

@Composable
internal fun PinRoute(
    model: FlowModel,
    go: (String) -> Unit,
    root: (String) -> Unit,
    back: (() -> Unit)?,
) {
    // The effect restarts whenever the pending flag or the replacement id changes, and loads the
    // prompt only while a replacement is pending.
    LaunchedEffect(model.pinReplacementPending, model.pinReplacementId) {
        if (model.pinReplacementPending) model.loadReplacementPrompt()
    }
    val now = rememberElapsedClock()
    // Unlock status is re-queried when the clock value or stage changes. It is null outside the
    // Enter stage, so every derived field below falls back to no wait and no re-authentication.
    val pinSecurity = remember(now.value, model.pinStage) {
        if (model.pinStage == PinStage.Enter) model.backend.session.pinUnlockStatus()
        else null
    }

    // On the repeat step, system Back returns to choosing the PIN.
    val stepBack = model.pinStage == PinStage.Repeat
    // System Back is intercepted only on the repeat step; other stages leave it to outer handlers.
    BackHandler(enabled = stepBack) { model.retreatPinToChoose() }
    // A mismatch is shown only without a wait or re-authentication: with waitSeconds 30 it stays
    // hidden and pinUnlockWaitS is 30.
    val state = PinUiState(
        stage = model.pinStage,
        digits = model.pinDigits,
        keyProgress = model.keyProgress,
        keyReady = model.keyReady,
        mismatch = model.pinMismatch &&
            (pinSecurity?.waitSeconds ?: 0) == 0 &&
            pinSecurity?.reauthenticationRequired != true,
        deviceLinked = model.pinDeviceLinked,
        deviceExists = model.pinDeviceExists,
        replacementPending = model.pinReplacementPending,
        replacementAskOwner = model.pinReplacementAskOwner,
        replacementDenied = model.pinReplacementDenied,
        replacementChecking = model.pinReplacementChecking,
        failed = model.pinFailed &&
            pinSecurity?.reauthenticationRequired != true,
        pinUnlockWaitS = pinSecurity?.waitSeconds ?: 0,
        pinUnlockReauth = pinSecurity?.reauthenticationRequired ?: false,
        abuseMessage = model.pinAbuseMessage,
        testerCode = model.pinTesterCode,
    )
    PinScreen(
        state = state,
        onDigits = { digits ->
            if (pinSecurity?.isWaiting == true || pinSecurity?.reauthenticationRequired == true) return@PinScreen
            model.typePin(
                digits = digits,
                onNeedsRepeat = { model.goAfterNewPin(go) },
                onConfirmed = {
                    if (model.aiConsentNeeded()) {
                        // AI consent takes priority; the authenticated continuation runs only when
                        // consent isn't needed.
                        root("ob-13-ai-consent")
                    } else {
                        model.continueAfterAuthentication(root, go, model.hasFreshPartnerResumeProfile())
                    }
                },
            )
        },
        onBack = if (stepBack) { { model.retreatPinToChoose() } } else back,
        onContinueLinked = { model.continueLinkedPhone { model.goAfterNewPin(go) } },
        onForgotPin = if (model.pinStage != PinStage.Enter) null else {
            {
                // The model is prepared for reset before the reset route is shown; this action
                // exists only at the Enter stage.
                model.beginForgotPin()
                go("ob-07b-pin-reset")
            }
        },
        onTesterCode = { model.pinTesterCode = it },
        onRetryAbuse = { model.retryAbuseRegistration { model.goAfterNewPin(go) } },
        onRequestReplacement = {
            model.requestPinDeviceReplacement { model.goAfterNewPin(go) }
        },
        onCheckReplacement = {
            model.checkPinDeviceReplacement { model.goAfterNewPin(go) }
        },
        onSignOut = {
            if (pinSecurity?.reauthenticationRequired == true) {
                // Only when re-authentication is required is sign-out given the phone route.
                model.signOut(root, "ob-05-phone")
            } else {
                model.signOut(root)
            }
        },
    )
}
