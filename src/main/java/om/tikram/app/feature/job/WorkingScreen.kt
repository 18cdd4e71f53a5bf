package om.tikram.app.feature.job

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import om.tikram.app.R
import om.tikram.app.design.HomeIndicatorMock
import om.tikram.app.design.IconName
import om.tikram.app.design.LocalTikramColors
import om.tikram.app.design.NoticeCard
import om.tikram.app.design.PillKind
import om.tikram.app.design.ScreenContent
import om.tikram.app.design.TikramAppBar
import om.tikram.app.design.TikramScreen
import om.tikram.app.design.TikramText
import om.tikram.app.design.TikramType
import om.tikram.app.design.TonalButton
import om.tikram.app.design.ink2
import om.tikram.app.design.statusBarInset

/**
 * The pro at work: since when, the visit's steps, and a change order waiting for the customer,
 * which opens its review. Messaging and notes are offered unless contact is blocked.
 */
@Composable
fun WorkingScreen(
    state: WorkingUiState,
    onBack: () -> Unit,
    onPendingChangeOrder: () -> Unit,
    onContactTech: () -> Unit,
    onOpenHelp: () -> Unit,
    contactBlocked: Boolean = false,
    onOpenNotes: (@Composable () -> Unit)? = null,
) {
    val c = LocalTikramColors.current
    TikramScreen {
        ScreenContent(
            statusBarInset(),
            header = {
                TikramAppBar(
                    stringResource(if (state.workStarted) R.string.jbw_title else R.string.jba_title, state.tech.firstName),
                    onBack = onBack,
                )
            },
        ) {
            state.since?.let { TikramText(stringResource(R.string.jbw_since, it), TikramType.bodyMedium, color = c.ink2) }
            state.changeOrder?.let { co ->
                NoticeCard(
                    co.title,
                    listOfNotNull(co.line.takeIf { it.isNotBlank() }, co.approveLabel).joinToString("\n"),
                    IconName.warning,
                    kind = PillKind.Ember,
                    onClick = onPendingChangeOrder,
                )
                TonalButton(stringResource(R.string.jbw_co_review), onPendingChangeOrder)
            }
            VisitTechCard(state.tech)
            VisitSteps(state.timeline)
            state.directPay?.let { DirectPayStrip(it) }
            state.jobRef?.let { TikramText(stringResource(R.string.jobs_ref, it), TikramType.bodySmall, color = c.ink2) }
            if (!contactBlocked) TonalButton(stringResource(R.string.jbt_message, state.tech.firstName), onContactTech, icon = IconName.chat)
            onOpenNotes?.invoke()
            TonalButton(stringResource(R.string.jbw_help), onOpenHelp, icon = IconName.warning)
        }
        HomeIndicatorMock()
    }
}
