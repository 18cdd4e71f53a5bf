package om.tikram.app.feature.job

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import om.tikram.app.R
import om.tikram.app.design.HomeIndicatorMock
import om.tikram.app.design.LocalTikramColors
import om.tikram.app.design.ScreenContent
import om.tikram.app.design.TikramAppBar
import om.tikram.app.design.TikramScreen
import om.tikram.app.design.TikramText
import om.tikram.app.design.TikramType
import om.tikram.app.design.ink2
import om.tikram.app.design.statusBarInset
import om.tikram.app.feature.concern.ReportConcernButton

/** The payment went to the pro: how much, to whom and when, the steps, and the guarantee. */
@Composable
fun ReleasedScreen(
    state: ReleasedUiState,
    onBack: () -> Unit,
    onOpenConcern: () -> Unit = {},
    contactBlocked: Boolean = false,
) {
    val c = LocalTikramColors.current
    TikramScreen {
        ScreenContent(
            statusBarInset(),
            header = { TikramAppBar(stringResource(R.string.jbl_title), onBack = onBack) },
        ) {
            TikramText(stringResource(R.string.jbl_amount, state.amount, state.payee, state.date), TikramType.titleMedium)
            VisitSteps(state.timeline)
            TikramText(stringResource(R.string.jbl_guarantee, state.guaranteeUntil), TikramType.bodyMedium, color = c.ink2)
            state.directPay?.let { DirectPayStrip(it) }
            state.jobRef?.let { TikramText(stringResource(R.string.jobs_ref, it), TikramType.bodySmall, color = c.ink2) }
            if (state.claimAvailable && !contactBlocked) ReportConcernButton(onOpenConcern)
        }
        HomeIndicatorMock()
    }
}
