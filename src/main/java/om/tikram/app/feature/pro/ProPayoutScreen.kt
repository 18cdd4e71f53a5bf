/*
 * Shows one payout from ProPayoutUiState. While loading, a skeleton stands in for the body;
 * otherwise the body shows a summary card, a card of label and value rows, the visit-step timeline
 * and, when available, a statement button. A two-button row below the scroll sends the Leads or
 * Money tab to onNavigate. onStatement and onNavigate default to no-ops, so callers may omit them.
 */
package om.tikram.app.feature.pro

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import om.tikram.app.R
import om.tikram.app.design.BodyText
import om.tikram.app.design.GhostButton
import om.tikram.app.design.HeadlineText
import om.tikram.app.design.KvRow
import om.tikram.app.design.ProNavTab
import om.tikram.app.design.Skeleton
import om.tikram.app.design.SubtleText
import om.tikram.app.design.TikramAppBar
import om.tikram.app.design.TikramCard
import om.tikram.app.design.TikramScreen
import om.tikram.app.design.statusBarInset
import om.tikram.app.feature.job.VisitSteps

/**
 * One payout: its state and settle day, the net amount to the business, the gross and fee rows
 * and the steps to the money; the Leads and Money tabs at the foot.
 */
@Composable
fun ProPayoutScreen(
    state: ProPayoutUiState,
    onBack: () -> Unit,
    onStatement: () -> Unit = {},
    onNavigate: (ProNavTab) -> Unit = {},
) {
    TikramScreen {
        Column(Modifier.fillMaxSize().padding(top = statusBarInset())) {
            // The title and job reference come from the state even while loading, so the app bar
            // is drawn before the body is ready.
            TikramAppBar(state.statusTitle, onBack = onBack, subtitle = state.jobRef)
            Column(
                Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // While loading, a single Skeleton replaces every card; the app bar and the bottom
                // tab row stay.
                if (state.loading) {
                    Skeleton()
                } else {
                    TikramCard {
                        SubtleText(state.status)
                        HeadlineText(state.value)
                        if (state.business.isNotBlank()) BodyText(state.business)
                        SubtleText(state.subtitle)
                    }
                    TikramCard {
                        // divided = i > 0 gives every row but the first a divider: with three
                        // rows, dividers sit above the second and third. With no rows the card is
                        // empty.
                        state.rows.forEachIndexed { i, (label, value) -> KvRow(label, value, divided = i > 0) }
                    }
                    VisitSteps(state.timeline)
                    // The statement button appears only when statementAvailable is true, and its
                    // tap goes to onStatement.
                    if (state.statementAvailable) GhostButton(stringResource(R.string.ntf_act_statement), onStatement)
                }
            }
            // This row is outside the scrolling column, so both tabs stay reachable. Each button
            // takes weight(1f), so they share the row's width equally.
            Row(Modifier.padding(8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                GhostButton(stringResource(R.string.mf_pronav_leads), { onNavigate(ProNavTab.Leads) }, Modifier.weight(1f))
                GhostButton(stringResource(R.string.mf_pronav_money), { onNavigate(ProNavTab.Money) }, Modifier.weight(1f))
            }
        }
    }
}
