package om.tikram.app.feature.job

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import om.tikram.app.R
import om.tikram.app.design.GhostButton
import om.tikram.app.design.HomeIndicatorMock
import om.tikram.app.design.IconName
import om.tikram.app.design.LocalTikramColors
import om.tikram.app.design.ScreenContent
import om.tikram.app.design.TikramAppBar
import om.tikram.app.design.TikramScreen
import om.tikram.app.design.TikramText
import om.tikram.app.design.TikramType
import om.tikram.app.design.TonalButton
import om.tikram.app.design.ink2
import om.tikram.app.design.statusBarInset
import om.tikram.app.feature.concern.ReportConcernButton

/**
 * The pro on the way: when they arrive, how far away they are, the visit's steps. Messaging the pro
 * and the notes are offered unless contact is blocked; [cancellation] holds the cancel control.
 */
@Composable
fun TrackingScreen(
    state: TrackingUiState,
    onBack: () -> Unit,
    onOpenComposer: () -> Unit,
    onConcern: () -> Unit,
    contactBlocked: Boolean = false,
    notes: (@Composable () -> Unit)? = null,
    cancellation: @Composable () -> Unit = {},
) {
    val c = LocalTikramColors.current
    TikramScreen {
        ScreenContent(
            statusBarInset(),
            header = { TikramAppBar(stringResource(R.string.jbt_title, state.tech.firstName), onBack = onBack) },
        ) {
            TikramText(stringResource(R.string.jbt_eta, state.eta), TikramType.titleLarge)
            when (val d = state.distance) {
                is TrackingDistanceLine.Away -> TikramText(
                    if (d.etaMin != null) stringResource(R.string.jbt_away_eta, d.km, d.etaMin)
                    else stringResource(R.string.jbt_away, d.km),
                    TikramType.bodyMedium, color = c.ink2,
                )
                TrackingDistanceLine.Paused -> TikramText(stringResource(R.string.jbt_paused), TikramType.bodyMedium, color = c.ink2)
                TrackingDistanceLine.Unknown -> Unit
            }
            VisitTechCard(state.tech)
            VisitSteps(state.timeline)
            state.directPay?.let { DirectPayStrip(it) }
            state.jobRef?.let { TikramText(stringResource(R.string.jobs_ref, it), TikramType.bodySmall, color = c.ink2) }
            if (!contactBlocked && state.messageAvailable) {
                TonalButton(stringResource(R.string.jbt_message, state.tech.firstName), onOpenComposer, icon = IconName.chat)
            }
            notes?.invoke()
            cancellation()
            ReportConcernButton(onConcern)
            GhostButton(stringResource(R.string.sh_control_back), onBack)
        }
        HomeIndicatorMock()
    }
}
