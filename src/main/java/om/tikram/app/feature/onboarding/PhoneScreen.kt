package om.tikram.app.feature.onboarding

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import om.tikram.app.R
import om.tikram.app.design.Banner
import om.tikram.app.design.BannerKind
import om.tikram.app.design.BodyText
import om.tikram.app.design.Field
import om.tikram.app.design.LocalTikramColors
import om.tikram.app.design.PrimaryButton
import om.tikram.app.design.formatNationalDigits
import om.tikram.app.design.omaniMobileDigits

/**
 * The phone step: the Omani mobile number with its hint line, and Send. While a send or an
 * account switch is pending the number is locked.
 */
@Composable
fun PhoneScreen(
    state: PhoneUiState,
    onDigits: (String) -> Unit,
    onSend: () -> Unit,
    onBack: (() -> Unit)?,
) {
    val c = LocalTikramColors.current
    val hint = phoneHint(state.digits, state.error, state.lockedForS)
    val busy = state.sending || state.accountSwitchPending
    OnboardingStep(
        title = stringResource(R.string.ob05_title),
        sub = stringResource(R.string.ob05_sub),
        onBack = onBack,
        actions = {
            PrimaryButton(
                stringResource(R.string.ob05_send),
                onSend,
                enabled = !busy && !state.accountSwitchNeedsRecovery && canSendCode(state.digits, state.lockedForS),
                loading = state.sending,
            )
        },
    ) {
        if (state.offline) Banner(stringResource(R.string.mf_state_offline_body), BannerKind.Offline)
        if (state.accountSwitchNeedsRecovery) {
            Banner(stringResource(R.string.ob05_switch_recovery), BannerKind.Error)
        } else if (state.accountSwitchPending) {
            Banner(stringResource(R.string.ob05_switch_pending))
        }
        Field(
            label = stringResource(R.string.ob05_label),
            value = formatNationalDigits(state.digits),
            onValueChange = { onDigits(omaniMobileDigits(it)) },
            enabled = !busy,
            placeholder = stringResource(R.string.ob05_placeholder),
            keyboardType = KeyboardType.Phone,
            error = if (hint == PhoneHint.Helper) null else "",
        )
        val line = when (hint) {
            PhoneHint.Helper -> stringResource(R.string.ob05_helper)
            PhoneHint.Invalid -> stringResource(R.string.ob05_invalid)
            PhoneHint.TooMany -> stringResource(R.string.ob05_too_many, state.lockedForS)
            PhoneHint.Sms -> stringResource(R.string.ob05_sms)
            PhoneHint.Timeout -> stringResource(R.string.ob05_timeout)
        }
        BodyText(line, color = if (hint == PhoneHint.Helper) c.onSurfaceVariant else c.error, small = true)
        if (state.whatsAppAvailable) BodyText(stringResource(R.string.ob05_whatsapp), muted = true, small = true)
    }
}
