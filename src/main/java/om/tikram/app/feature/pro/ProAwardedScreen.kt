/*
 * Renders the awarded-job screen from one ProAwardedUiState. A scrolling column holds the customer
 * and address card, the preference chips, the earnings card, the technician card and then the
 * caller's footer, and a StickyActions bar is pinned below it. The screen keeps no state of its
 * own: every value comes from the state, and every tap goes to a caller callback. Which of three
 * labels the bottom button shows depends on openJob and canDoTheJob, but it always calls the same
 * onOpenJob.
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import om.tikram.app.R
import om.tikram.app.design.Avatar
import om.tikram.app.design.BodyText
import om.tikram.app.design.Chip
import om.tikram.app.design.ChipRow
import om.tikram.app.design.GhostButton
import om.tikram.app.design.HeadlineText
import om.tikram.app.design.KvRow
import om.tikram.app.design.PrimaryButton
import om.tikram.app.design.SectionTitle
import om.tikram.app.design.StickyActions
import om.tikram.app.design.SubtleText
import om.tikram.app.design.TikramAppBar
import om.tikram.app.design.TikramCard
import om.tikram.app.design.TikramScreen
import om.tikram.app.design.statusBarInset

/**
 * The job this business won: the customer and where, their preferences, what the pro earns, who
 * goes (with a way to choose another), directions, and [footer] (the notes) below.
 */
@Composable
fun ProAwardedScreen(
    state: ProAwardedUiState,
    onBack: () -> Unit,
    onOther: () -> Unit,
    onOpenJob: () -> Unit,
    onMap: () -> Unit,
    footer: @Composable () -> Unit = {},
) {
    TikramScreen {
        // The top padding of statusBarInset() starts the app bar below the system status bar.
        Column(Modifier.fillMaxSize().padding(top = statusBarInset())) {
            TikramAppBar(stringResource(R.string.prw_title), onBack = onBack, subtitle = state.jobRef)
            // weight(1f) gives the scrolling cards only the height left after the app bar and
            // StickyActions, so the bottom button stays on screen while the cards scroll.
            Column(
                Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                TikramCard {
                    HeadlineText(state.customerName)
                    // Blank addressSub and gate strings are skipped rather than drawn as empty
                    // lines, while address and maskedLine are always drawn.
                    if (state.addressSub.isNotBlank()) SubtleText(state.addressSub)
                    BodyText(state.address)
                    if (state.gate.isNotBlank()) SubtleText(state.gate)
                    state.businessPlaceName?.let { SubtleText(it) }
                    SubtleText(state.maskedLine)
                    // The directions button appears only when openMaps is true, and its tap goes
                    // straight to onMap.
                    if (state.openMaps) GhostButton(stringResource(R.string.prw_directions), onMap)
                }
                // With no flags the chip row is left out entirely, so no empty row takes up the
                // 12dp spacing.
                if (state.flags.isNotEmpty()) {
                    ChipRow { state.flags.forEach { Chip(it) } }
                }
                TikramCard {
                    KvRow(stringResource(R.string.prw_earn), state.amount, emphasized = true)
                    // The owed-fee row, with its divider, appears only when feeOwed is non-null;
                    // feeNote is checked on its own, so the note can show without the row.
                    state.feeOwed?.let { KvRow(stringResource(R.string.prw_owed), it, divided = true) }
                    state.feeNote?.let { SubtleText(it) }
                }
                SectionTitle(stringResource(R.string.pra_techT))
                TikramCard {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        Avatar(state.techAvatar)
                        Column(Modifier.weight(1f)) {
                            BodyText(state.techName)
                            if (state.techSub.isNotBlank()) SubtleText(state.techSub)
                        }
                    }
                    // The change button is hidden when openJob is true, the same flag that
                    // switches the bottom button to its open-job label.
                    if (!state.openJob) GhostButton(stringResource(R.string.ap_change), onOther)
                }
                // The footer sits inside the scrolling column after the technician card, so it
                // scrolls with the cards; by default it draws nothing.
                footer()
            }
            StickyActions {
                // Only the label changes with the state; the tap always goes to onOpenJob.
                PrimaryButton(
                    stringResource(
                        when {
                            // The branches are checked in order, so openJob wins: with openJob and
                            // canDoTheJob both true, the open-job label shows; with both false,
                            // the assign label shows.
                            state.openJob -> R.string.prw_open_job
                            state.canDoTheJob -> R.string.prw_do_it_myself
                            else -> R.string.rl_won_assign
                        },
                    ),
                    onOpenJob,
                    fullWidth = true,
                )
            }
        }
    }
}
