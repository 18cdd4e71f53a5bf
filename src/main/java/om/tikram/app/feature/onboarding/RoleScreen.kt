package om.tikram.app.feature.onboarding

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import om.tikram.app.R
import om.tikram.app.design.IconName
import om.tikram.app.design.OptionCard
import om.tikram.app.design.PrimaryButton
import om.tikram.app.design.RadioGroup

/** The role step: a household asking for help, or a pro taking jobs. */
@Composable
internal fun RoleScreen(
    state: RoleUiState,
    onSelect: (Role) -> Unit,
    onContinue: () -> Unit,
    onBack: (() -> Unit)?,
) {
    OnboardingStep(
        title = stringResource(R.string.ob04_title),
        sub = null,
        onBack = onBack,
        actions = { PrimaryButton(stringResource(R.string.ob04_continue), onContinue) },
    ) {
        RadioGroup(stringResource(R.string.ob04_title)) {
            OptionCard(
                text = stringResource(R.string.ob04_customer),
                sub = stringResource(R.string.ob04_customer_sub),
                selected = state.selected == Role.Customer,
                onClick = { onSelect(Role.Customer) },
                icon = IconName.house,
            )
            OptionCard(
                text = stringResource(R.string.ob04_pro),
                sub = stringResource(R.string.ob04_pro_sub),
                selected = state.selected == Role.Pro,
                onClick = { onSelect(Role.Pro) },
                icon = IconName.tool,
            )
        }
    }
}
