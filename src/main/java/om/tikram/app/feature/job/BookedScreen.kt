/*
 * Renders a booked visit from BookedUiState without holding any state. It shows a heading with the
 * pro's first name and slot, the pro's card, the door code, where the visit is, the steps, direct
 * pay and the job reference. After those come the caller's notes and cancel slots, the concern
 * button and the primary button. The two composable slots let the caller supply the notes and the
 * cancel control, so this screen needs no knowledge of how they work.
 */
package om.tikram.app.feature.job

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import om.tikram.app.R
import om.tikram.app.design.HomeIndicatorMock
import om.tikram.app.design.LocalTikramColors
import om.tikram.app.design.PrimaryButton
import om.tikram.app.design.ScreenContent
import om.tikram.app.design.TikramAppBar
import om.tikram.app.design.TikramScreen
import om.tikram.app.design.TikramText
import om.tikram.app.design.TikramType
import om.tikram.app.design.ink2
import om.tikram.app.design.statusBarInset
import om.tikram.app.feature.concern.ReportConcernButton

/**
 * The visit is booked: who comes and when, the code to share at the door, where, and the steps so
 * far. [cancellation] holds the cancel control; the notes are offered unless contact is blocked.
 */
@Composable
fun BookedScreen(
    state: BookedUiState,
    onBack: () -> Unit,
    onReportTech: () -> Unit,
    onConcern: () -> Unit,
    contactBlocked: Boolean = false,
    customerNotes: (@Composable () -> Unit)? = null,
    cancellation: @Composable () -> Unit = {},
) {
    val c = LocalTikramColors.current
    TikramScreen {
        ScreenContent(
            statusBarInset(),
            header = { TikramAppBar(stringResource(R.string.jobs_pearl_confirmed), onBack = onBack) },
        ) {
            TikramText(stringResource(R.string.jobs_live_booked, state.tech.firstName, state.slot), TikramType.titleLarge)
            VisitTechCard(state.tech)
            if (state.doorCode.isNotBlank()) TikramText(stringResource(R.string.jba_code, state.doorCode), TikramType.titleMedium)
            // Known shows the home's name and, if present, its address. Unknown shows a "where
            // unknown" line. Pinned and a null home both draw nothing.
            when (val home = state.home) {
                is BookedHomeUi.Known -> {
                    TikramText(home.name, TikramType.titleMedium)
                    home.address?.let { TikramText(it, TikramType.bodySmall, color = c.ink2) }
                }
                BookedHomeUi.Unknown -> TikramText(stringResource(R.string.jbb_where_unknown), TikramType.bodySmall, color = c.ink2)
                BookedHomeUi.Pinned, null -> Unit
            }
            VisitSteps(state.steps)
            state.directPay?.let { DirectPayStrip(it) }
            state.jobRef?.let { TikramText(stringResource(R.string.jobs_ref, it), TikramType.bodySmall, color = c.ink2) }
            // The notes are left out when contact is blocked or when no slot was passed. The
            // cancel slot below is always invoked, and its default draws nothing.
            if (!contactBlocked) customerNotes?.invoke()
            cancellation()
            ReportConcernButton(onConcern)
            // The primary button at the foot of the screen fires `onReportTech`.
            PrimaryButton(stringResource(R.string.jbb_done), onReportTech)
        }
        HomeIndicatorMock()
    }
}
