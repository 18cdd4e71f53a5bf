/*
 * Draws the staff jobs list from a StaffJobsUiState and holds no state of its own. The segment
 * tabs read state.tab and send taps to onSegment, so the list switches only when the caller passes
 * in a new state. Tab 0 shows state.today and any other value shows state.past, while both counts
 * stay on the tabs. A tapped card passes its jobId to onOpen.
 */
package om.tikram.app.feature.roles

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import om.tikram.app.R
import om.tikram.app.design.BodyText
import om.tikram.app.design.IconName
import om.tikram.app.design.TikramAppBar
import om.tikram.app.design.TikramCard
import om.tikram.app.design.TikramScreen
import om.tikram.app.design.TonalButton
import om.tikram.app.design.statusBarInset

/**
 * The household staff's jobs: today's (open) visits and past ones for [StaffJobsUiState.owner]'s
 * home, under two segment tabs; a row opens the visit, the ask button starts a request.
 */
@Composable
fun StaffJobsScreen(
    state: StaffJobsUiState,
    onSegment: (Int) -> Unit,
    onOpen: (String) -> Unit,
    onBack: () -> Unit,
    onAsk: () -> Unit,
    onTab: (Int) -> Unit,
) {
    TikramScreen {
        Column(Modifier.fillMaxSize().padding(top = statusBarInset())) {
            TikramAppBar(stringResource(R.string.mf_nav_jobs), onBack = onBack, subtitle = state.owner)
            SegmentTabs(
                listOf(stringResource(R.string.rn_nav_today), stringResource(R.string.jobs_pearl_done)),
                state.tab,
                onSegment,
                Modifier.padding(horizontal = 16.dp),
                counts = listOf(state.today.size, state.past.size),
            )
            Column(
                Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Any tab other than 0 shows past jobs; for example, a tab of 1 or of 5 both pick
                // state.past.
                val rows = if (state.tab == 0) state.today else state.past
                // Loading is checked first, so while state.loading is true the rows stay hidden
                // even if some are already present.
                when {
                    state.loading -> BodyText(stringResource(R.string.mf_state_loading_title), muted = true)
                    // The empty message follows the tab: the no-job text for tab 0 and the
                    // past-empty text otherwise.
                    rows.isEmpty() -> BodyText(
                        stringResource(if (state.tab == 0) R.string.rt_no_job else R.string.jobs_past_empty),
                        muted = true,
                    )
                    else -> rows.forEach { card ->
                        TikramCard(onClick = { onOpen(card.jobId) }) {
                            BodyText(card.title, bold = true)
                            // A blank sub line is skipped, and techFirst shows only when it is
                            // present.
                            if (card.sub.isNotBlank()) BodyText(card.sub, muted = true, small = true)
                            card.techFirst?.let { BodyText(it, small = true) }
                        }
                    }
                }
                // The ask button sits inside the scrolling column after the list, and it is shown
                // in every state, loading included.
                TonalButton(stringResource(R.string.btn_voice), onAsk, Modifier.fillMaxWidth(), icon = IconName.mic)
            }
            RoleNavBar(state.tabs, selected = 0, onSelect = onTab)
        }
    }
}
