package om.tikram.app.feature.onboarding

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import om.tikram.app.R
import om.tikram.app.design.Banner
import om.tikram.app.design.BannerKind
import om.tikram.app.design.Field
import om.tikram.app.design.IconName
import om.tikram.app.design.OptionCard
import om.tikram.app.design.PrimaryButton
import om.tikram.app.design.RadioGroup

/**
 * Who the business is listed as: a company, with its trade name and CR number, or an Omani
 * independent under a trade name.
 */
@Composable
internal fun WhoListedScreen(
    state: WhoListedUiState,
    onKindChange: (ListingKind) -> Unit,
    onTradeChange: (String) -> Unit,
    onCommercialRegistrationChange: (String) -> Unit,
    onContinue: () -> Unit,
    onBack: (() -> Unit)?,
) {
    OnboardingStep(
        title = stringResource(R.string.ob09b_title),
        sub = null,
        onBack = onBack,
        actions = {
            PrimaryButton(stringResource(R.string.ob09b_continue), onContinue, enabled = !state.saving, loading = state.saving)
        },
    ) {
        RadioGroup(stringResource(R.string.ob09b_title)) {
            OptionCard(
                text = stringResource(R.string.ob09b_company),
                sub = stringResource(R.string.ob09b_company_sub),
                selected = state.kind == ListingKind.Company,
                onClick = { onKindChange(ListingKind.Company) },
                icon = IconName.building,
                enabled = !state.saving,
            )
            OptionCard(
                text = stringResource(R.string.ob09b_omani),
                sub = stringResource(R.string.ob09b_omani_sub),
                selected = state.kind == ListingKind.Omani,
                onClick = { onKindChange(ListingKind.Omani) },
                icon = IconName.user,
                enabled = !state.saving,
            )
        }
        if (state.kind != null) {
            Field(
                label = stringResource(R.string.ob09b_trade),
                value = state.tradeName,
                onValueChange = onTradeChange,
                enabled = !state.saving,
                error = if (state.error == ListingError.Trade) stringResource(R.string.ob09b_trade_err) else null,
            )
        }
        if (state.kind == ListingKind.Company) {
            Field(
                label = stringResource(R.string.ob09b_cr),
                value = state.cr,
                onValueChange = onCommercialRegistrationChange,
                enabled = !state.saving,
                keyboardType = KeyboardType.Number,
                error = if (state.error == ListingError.Cr) stringResource(R.string.ob09b_cr_err) else null,
            )
        }
        when (state.error) {
            ListingError.Choice -> Banner(stringResource(R.string.ob09b_choice), BannerKind.Error)
            ListingError.Failed -> Banner(stringResource(R.string.ob09b_failed), BannerKind.Error)
            ListingError.Offline -> Banner(stringResource(R.string.mf_state_offline_body), BannerKind.Offline)
            ListingError.Trade, ListingError.Cr, null -> Unit
        }
    }
}
