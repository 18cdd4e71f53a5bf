package om.tikram.app.feature.onboarding

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import om.tikram.app.R
import om.tikram.app.design.Banner
import om.tikram.app.design.BannerKind
import om.tikram.app.design.BodyText
import om.tikram.app.design.GhostButton
import om.tikram.app.design.LinkText
import om.tikram.app.design.PrimaryButton
import om.tikram.app.design.TitleText

/**
 * The AI consent step: what the AI processing abroad means, the legal text on request, and the
 * answer. Both answers are locked while the consent is being saved.
 */
@Composable
internal fun AiConsentScreen(
    state: AiConsentUiState,
    onGrant: () -> Unit,
    onDecline: () -> Unit,
    onLearnMore: () -> Unit,
    onLearnLess: () -> Unit,
    onBack: (() -> Unit)?,
) {
    OnboardingStep(
        title = stringResource(R.string.ob13_title),
        sub = stringResource(R.string.ob13_body),
        onBack = onBack,
        actions = {
            PrimaryButton(stringResource(R.string.ob13_allow), onGrant, enabled = !state.saving, loading = state.saving)
            GhostButton(stringResource(R.string.ob13_decline), onDecline, enabled = !state.saving, fullWidth = true)
        },
    ) {
        if (state.learnMoreOpen) {
            TitleText(stringResource(R.string.ob13_more_title))
            BodyText(stringResource(R.string.ob13_more_body))
            LinkText(stringResource(R.string.consent_ai_more_close), onLearnLess)
        } else {
            LinkText(stringResource(R.string.ob13_learn), onLearnMore)
        }
        if (state.failed) Banner(stringResource(R.string.ob13_failed), BannerKind.Error)
    }
}

/** After the AI consent was declined: turn it on after all, or leave by signing out. */
@Composable
internal fun AiDeclinedScreen(
    ui: AiDeclinedUiState,
    onTurnOn: () -> Unit,
    onSkip: () -> Unit,
    onBack: (() -> Unit)?,
) {
    OnboardingStep(
        title = stringResource(R.string.ob13b_title),
        sub = stringResource(R.string.ob13b_body),
        onBack = onBack,
        actions = {
            PrimaryButton(stringResource(R.string.ob13b_turn_on), onTurnOn, enabled = !ui.saving, loading = ui.saving)
            GhostButton(stringResource(R.string.ob13b_skip), onSkip, enabled = !ui.saving, fullWidth = true)
        },
    ) {
        if (ui.failed) Banner(stringResource(R.string.ob13_failed), BannerKind.Error)
    }
}
