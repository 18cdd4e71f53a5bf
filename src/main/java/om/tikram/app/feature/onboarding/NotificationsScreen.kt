package om.tikram.app.feature.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.res.stringResource
import om.tikram.app.R
import om.tikram.app.design.Banner
import om.tikram.app.design.BannerKind
import om.tikram.app.design.BodyText
import om.tikram.app.design.GhostButton
import om.tikram.app.design.IconName
import om.tikram.app.design.LocalTikramColors
import om.tikram.app.design.PrimaryButton
import om.tikram.app.design.TikramCard
import om.tikram.app.design.TikramIcon
import om.tikram.app.design.TitleText
import om.tikram.app.design.categoryColors

/** What a household is told about, and what a pro is. */
private val customerKinds = listOf(
    NotificationKind(IconName.chat, R.string.ob12_k_offers, R.string.ob12_k_offers_sub, "pool"),
    NotificationKind(IconName.truck, R.string.ob12_k_visit, R.string.ob12_k_visit_sub, "garden"),
)
private val proKinds = listOf(
    NotificationKind(IconName.briefcase, R.string.ob12_k_jobs, R.string.ob12_k_jobs_sub, "elec"),
    NotificationKind(IconName.chat, R.string.ob12_k_replies, R.string.ob12_k_replies_sub, "pool"),
)

/**
 * The notifications step: what notifications bring, and the way to turn them on: the system ask,
 * or the settings when they are blocked.
 */
@Composable
internal fun NotificationsScreen(
    state: NotificationsUiState,
    onPrimary: () -> Unit,
    onSkip: () -> Unit,
    onBack: (() -> Unit)?,
) {
    OnboardingStep(
        title = stringResource(R.string.ob12_title),
        sub = stringResource(if (state.pro) R.string.ob12_sub_pro else R.string.ob12_sub),
        onBack = onBack,
        actions = {
            val primary = when (state.step) {
                NotificationsStep.Ask -> R.string.ob12_allow
                NotificationsStep.Blocked -> R.string.ob12_settings
                NotificationsStep.On, NotificationsStep.Skip -> R.string.ob12_continue
            }
            PrimaryButton(stringResource(primary), onPrimary)
            if (state.step == NotificationsStep.Ask || state.step == NotificationsStep.Blocked) {
                GhostButton(stringResource(R.string.ob12_skip), onSkip, fullWidth = true)
            }
        },
    ) {
        val c = LocalTikramColors.current
        (if (state.pro) proKinds else customerKinds).forEach { kind ->
            TikramCard {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    TikramIcon(kind.icon, tint = c.categoryColors(kind.tint).text)
                    Column {
                        TitleText(stringResource(kind.title))
                        BodyText(stringResource(kind.sub), muted = true)
                    }
                }
            }
        }
        when (state.step) {
            NotificationsStep.Blocked -> Banner(stringResource(R.string.ob12_blocked), BannerKind.Error)
            NotificationsStep.On -> Banner(stringResource(R.string.ob12_on))
            else -> Unit
        }
    }
}
