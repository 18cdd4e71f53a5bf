package om.tikram.app.feature.onboarding

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import om.tikram.app.R
import om.tikram.app.design.Banner
import om.tikram.app.design.BannerKind
import om.tikram.app.design.BodyText
import om.tikram.app.design.Field
import om.tikram.app.design.GhostButton
import om.tikram.app.design.LocalTikramColors
import om.tikram.app.design.MeterTrack
import om.tikram.app.design.OtpBoxes
import om.tikram.app.design.PrimaryButton
import om.tikram.app.design.TonalButton

/**
 * The PIN step: choose a PIN and repeat it, or enter the one set. While this phone is being
 * secured the meter runs; when registering it needs an answer (another phone holds the account,
 * it is linked already, it is restricted) that answer's actions show instead of the boxes.
 */
@Composable
internal fun PinScreen(
    state: PinUiState,
    onDigits: (String) -> Unit,
    onBack: (() -> Unit)?,
    onContinueLinked: () -> Unit = {},
    onForgotPin: (() -> Unit)? = null,
    onTesterCode: (String) -> Unit = {},
    onRetryAbuse: () -> Unit = {},
    onRequestReplacement: () -> Unit = {},
    onCheckReplacement: () -> Unit = {},
    onSignOut: () -> Unit = {},
) {
    val c = LocalTikramColors.current
    val title = when (state.stage) {
        PinStage.Choose -> R.string.ob07_choose
        PinStage.Repeat -> R.string.ob07_repeat
        PinStage.Enter -> R.string.ob07_enter
    }
    // Registration answers replace the boxes: the PIN is already saved by then.
    val answering = state.deviceLinked || state.deviceExists || state.replacementPending ||
        state.replacementDenied || state.abuseMessage != null
    OnboardingStep(
        title = stringResource(title),
        sub = if (state.stage == PinStage.Enter) null else stringResource(R.string.ob07_choose_sub),
        onBack = onBack,
        actions = {
            when {
                state.deviceLinked -> PrimaryButton(stringResource(R.string.ob07_continue), onContinueLinked)
                state.deviceExists -> PrimaryButton(stringResource(R.string.ob07_use_here), onRequestReplacement)
                state.replacementPending -> PrimaryButton(
                    stringResource(R.string.ob07_check),
                    onCheckReplacement,
                    loading = state.replacementChecking,
                    enabled = !state.replacementChecking,
                )
                state.replacementDenied -> PrimaryButton(stringResource(R.string.ob07_use_here), onRequestReplacement)
                state.abuseMessage != null -> PrimaryButton(stringResource(R.string.ob07_retry), onRetryAbuse)
                state.pinUnlockReauth -> PrimaryButton(stringResource(R.string.ob07_sign_out), onSignOut)
                onForgotPin != null -> GhostButton(stringResource(R.string.ob07_forgot), onForgotPin, fullWidth = true)
            }
            if (answering) TonalButton(stringResource(R.string.ob07_sign_out), onSignOut)
        },
    ) {
        if (!state.keyReady) {
            BodyText(stringResource(R.string.ob07_preparing), muted = true)
            MeterTrack(fill = state.keyProgress, ghost = null, color = c.primary)
        }
        when {
            state.deviceLinked -> Banner(stringResource(R.string.ob07_linked))
            state.deviceExists -> Banner(stringResource(R.string.ob07_exists))
            state.replacementPending -> Banner(
                stringResource(if (state.replacementAskOwner) R.string.ob07_replacement_owner else R.string.ob07_replacement_pending),
            )
            state.replacementDenied -> Banner(stringResource(R.string.ob07_replacement_denied), BannerKind.Error)
            state.abuseMessage != null -> {
                Banner(state.abuseMessage, BannerKind.Error)
                Field(
                    label = stringResource(R.string.ob07_tester_label),
                    value = state.testerCode,
                    onValueChange = onTesterCode,
                    uppercase = true,
                )
            }
        }
        if (!answering) {
            val locked = state.pinUnlockWaitS > 0 || state.pinUnlockReauth
            OtpBoxes(
                digits = state.digits,
                onDigits = onDigits,
                error = state.mismatch || state.failed,
                autoFocus = true,
            )
            val problem = when {
                state.pinUnlockReauth -> stringResource(R.string.ob07_reauth)
                state.pinUnlockWaitS > 0 -> stringResource(R.string.ob07_wait, state.pinUnlockWaitS)
                state.mismatch -> stringResource(R.string.ob07_mismatch)
                state.failed -> stringResource(R.string.ob07_wrong)
                else -> null
            }
            if (problem != null) BodyText(problem, color = if (locked) c.onSurfaceVariant else c.error)
        }
    }
}
