package om.tikram.app.feature.onboarding

import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.res.stringResource
import om.tikram.app.R
import om.tikram.app.design.BodyText
import om.tikram.app.design.Field
import om.tikram.app.design.PrimaryButton

/** The name step: the name pros will see, prefilled from the account when it has one. */
@Composable
internal fun NameScreen(
    state: NameUiState,
    onName: (String) -> Unit,
    onSave: () -> Unit,
    onBack: () -> Unit,
) {
    val error = when (state.error) {
        NameError.Required -> stringResource(R.string.ob09_required)
        NameError.TooShort -> stringResource(R.string.ob09_short)
        NameError.Length -> stringResource(R.string.ob09_long)
        NameError.SaveFailed -> stringResource(R.string.ob09_failed)
        null -> null
    }
    val errorView = remember { BringIntoViewRequester() }
    val inspection = LocalInspectionMode.current
    LaunchedEffect(error) { bringErrorIntoView(error, inspection, errorView) }
    OnboardingStep(
        title = stringResource(R.string.ob09_title),
        sub = stringResource(R.string.ob09_sub),
        onBack = onBack,
        actions = {
            PrimaryButton(stringResource(R.string.ob09_continue), onSave, enabled = !state.saving, loading = state.saving)
        },
    ) {
        Field(
            label = stringResource(R.string.ob09_label),
            value = state.name,
            onValueChange = onName,
            enabled = !state.saving,
            error = error,
            modifier = Modifier.bringIntoViewRequester(errorView),
        )
        if (state.source == NameSource.Account) BodyText(stringResource(R.string.ob09_from_account), muted = true, small = true)
    }
}
