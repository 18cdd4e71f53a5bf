package om.tikram.app.feature.onboarding

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import om.tikram.app.R
import om.tikram.app.design.BodyText
import om.tikram.app.design.GhostButton
import om.tikram.app.design.LinkText
import om.tikram.app.design.LocalTikramColors
import om.tikram.app.design.OtpBoxes
import om.tikram.app.design.bidiIsolate

/**
 * The code step: the six boxes, what went wrong with the last code, and the ways on: a new code
 * once the resend wait is over, or WhatsApp where it is on the phone.
 */
@Composable
internal fun OtpScreen(
    state: OtpUiState,
    onDigits: (String) -> Unit,
    onWhatsApp: () -> Unit,
    onResend: () -> Unit,
    onBack: (() -> Unit)?,
) {
    val c = LocalTikramColors.current
    OnboardingStep(
        title = stringResource(R.string.ob06_title),
        sub = stringResource(R.string.ob06_sub, state.phone.bidiIsolate()),
        onBack = onBack,
        actions = {
            GhostButton(
                if (state.resendInS > 0) stringResource(R.string.ob06_resend_in, state.resendInS)
                else stringResource(R.string.ob06_resend),
                onResend,
                enabled = state.resendInS <= 0 && !state.verifying && !state.locked,
                fullWidth = true,
            )
        },
    ) {
        OtpBoxes(
            digits = state.digits,
            onDigits = { if (!state.verifying && !state.locked) onDigits(it) },
            error = state.error == OtpError.Wrong || state.locked,
            autoFocus = true,
        )
        val problem = when {
            state.locked -> stringResource(R.string.ob06_locked, state.lockedForS)
            state.error == OtpError.Wrong -> state.triesLeft
                ?.let { stringResource(R.string.ob06_wrong_tries, it) }
                ?: stringResource(R.string.ob06_wrong)
            state.error == OtpError.Expired -> stringResource(R.string.ob06_expired)
            state.error == OtpError.NoCode -> stringResource(R.string.ob06_no_code)
            state.error == OtpError.Offline -> stringResource(R.string.mf_state_offline_body)
            else -> null
        }
        if (problem != null) BodyText(problem, color = c.error)
        if (state.verifying) BodyText(stringResource(R.string.ob06_verifying), muted = true)
        if (state.whatsAppAvailable) LinkText(stringResource(R.string.ob06_whatsapp), onWhatsApp)
    }
}
