/*
 * Draws one Home card whose content follows the phase of the HistoryView inside a HomeHistoryUi
 * bundle, and draws nothing when the bundle, its view or a Hidden phase is missing. Each phase
 * draws a header, body text and buttons that hand clicks to the bundle's callbacks, and every
 * button is disabled while ui.busy is true. The Ask and EarlyNote phases share the early-stop
 * question, and the Summary and Added phases both end with the revisit row. Vertical spacing
 * throughout comes from a single fixed spacer helper.
 */
package om.tikram.app.feature.ask

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import om.tikram.app.R
import om.tikram.app.data.model.HistoryPhase
import om.tikram.app.data.model.HistoryView
import om.tikram.app.design.BodyText
import om.tikram.app.design.CardHeader
import om.tikram.app.design.Field
import om.tikram.app.design.GhostButton
import om.tikram.app.design.IconName
import om.tikram.app.design.LocalTikramColors
import om.tikram.app.design.OutlineButton
import om.tikram.app.design.TikramCard
import om.tikram.app.design.TonalButton
import om.tikram.app.design.ink2

// The end-of-experiment history block on Home. It reads only the plain [HomeHistoryUi] bundle,
// never a repository or a row, and the strings live here, never on the ViewModel.
//
//  - [EarlyQuestion] is the one place the damage field is shown.
//  - [SummaryBody] renders what was typed, verbatim.

private const val SUMMARY_CAP = 400

@Composable
fun HomeHistoryBlock(ui: HomeHistoryUi?, modifier: Modifier = Modifier) {
    if (ui == null) return
    val view = ui.view ?: return
    // Hidden is rejected before the card is built, so no empty card frame appears.
    if (view.phase == HistoryPhase.Hidden) return
    // Read once here and used for the secondary ink2 colour of the waiting and note lines.
    val colors = LocalTikramColors.current

    TikramCard(modifier, radius = 16.dp, padding = 14.dp) {
        when (view.phase) {
            // This branch is never reached after the Hidden guard above, but it keeps every phase
            // covered by the when.
            HistoryPhase.Hidden -> Unit
            HistoryPhase.Ask -> {
                CardHeader(stringResource(R.string.hh_ask_title), icon = IconName.clock)
                Gap()
                BodyText(
                    stringResource(R.string.hh_ask_body, view.happened),
                    fillWidth = true,
                )
                // In Ask the damage question shows only when view.early is true, while EarlyNote
                // always shows it.
                if (view.early) EarlyQuestion(ui.damage, ui.onDamage)
                Gap()
                TonalButton(stringResource(R.string.hh_ask_yes), ui.onYes, enabled = !ui.busy)
                Gap()
                OutlineButton(stringResource(R.string.hh_ask_no), ui.onNo, enabled = !ui.busy)
            }
            HistoryPhase.EarlyNote -> {
                CardHeader(stringResource(R.string.hh_ask_title), icon = IconName.clock)
                Gap()
                BodyText(
                    stringResource(R.string.hh_ask_body, view.happened),
                    fillWidth = true,
                )
                EarlyQuestion(ui.damage, ui.onDamage)
                Gap()
                TonalButton(
                    stringResource(R.string.hh_early_continue),
                    ui.onEarlyContinue,
                    enabled = !ui.busy,
                )
            }
            HistoryPhase.Ready -> {
                CardHeader(stringResource(R.string.hh_sum_title), icon = IconName.clock)
                Gap()
                BodyText(stringResource(R.string.hh_waiting), color = colors.ink2, fillWidth = true)
            }
            HistoryPhase.Summary -> {
                CardHeader(stringResource(R.string.hh_sum_title), icon = IconName.clock)
                SummaryBody(ui, view)
                // The buttons are swapped for the waiting note only when the summary is blank and
                // no edit is open. For example, editing set to true with a null summary still
                // shows the add, edit and skip buttons under the draft field.
                if (view.summary.isNullOrBlank() && !ui.editing) {
                    // No summary yet — show the waiting note instead of the choices.
                    Gap()
                    BodyText(stringResource(R.string.hh_waiting), color = colors.ink2, fillWidth = true)
                } else {
                    Gap()
                    TonalButton(stringResource(R.string.hh_sum_add), ui.onAdd, enabled = !ui.busy)
                    Gap()
                    OutlineButton(stringResource(R.string.hh_sum_edit), ui.onEdit, enabled = !ui.busy)
                    Gap()
                    GhostButton(stringResource(R.string.hh_sum_skip), ui.onSkip, enabled = !ui.busy)
                }
                // Drawn after either branch, so the revisit offer does not depend on whether a
                // summary exists.
                RevisitRow(ui, view)
            }
            HistoryPhase.Added -> {
                CardHeader(stringResource(R.string.hh_row_title), icon = IconName.clock)
                Gap()
                // The approved text is shown verbatim; nothing is generated around it.
                BodyText(view.approved.orEmpty(), fillWidth = true)
                Gap()
                BodyText(stringResource(R.string.hh_row_note), color = colors.ink2, fillWidth = true)
                RevisitRow(ui, view)
            }
        }
    }
}

/** The single early-stop question with its damage note field. */
@Composable
private fun EarlyQuestion(damage: String, onDamage: (String) -> Unit) {
    val colors = LocalTikramColors.current
    Gap()
    BodyText(stringResource(R.string.hh_early_line), fillWidth = true)
    Gap()
    BodyText(stringResource(R.string.hh_early_q), fillWidth = true)
    Gap()
    BodyText(stringResource(R.string.hh_early_hint), color = colors.ink2, fillWidth = true)
    Gap()
    Field(
        label = stringResource(R.string.hh_early_note),
        value = damage,
        onValueChange = onDamage,
        modifier = Modifier.fillMaxWidth(),
    )
}

@Composable
private fun SummaryBody(ui: HomeHistoryUi, view: HistoryView) {
    // Editing takes priority, so a stored summary is hidden while the draft field is open.
    if (ui.editing) {
        Gap()
        Field(
            label = stringResource(R.string.hh_sum_edit_label),
            value = ui.draft,
            onValueChange = remember(ui) { { v: String -> ui.onDraft(v.take(SUMMARY_CAP)) } },
            modifier = Modifier.fillMaxWidth(),
        )
    } else if (!view.summary.isNullOrBlank()) {
        Gap()
        BodyText(view.summary, fillWidth = true)
    }
}

/** Offers to revisit an earlier entry when the view names one; otherwise notes a revisit already sent. */
@Composable
private fun RevisitRow(ui: HomeHistoryUi, view: HistoryView) {
    val revisit = view.revisitPro
    // A non-null revisitPro wins over revisitSent. When both are set only the offer is drawn, and
    // when neither is set the row draws nothing.
    if (revisit != null) {
        Gap()
        BodyText(stringResource(R.string.hh_revisit, revisit), fillWidth = true)
        Gap()
        // The same revisitPro value fills both the prompt text and this button's label.
        TonalButton(
            stringResource(R.string.hh_revisit_yes, revisit),
            ui.onRevisit,
            enabled = !ui.busy,
        )
        Gap()
        // Declining a revisit goes to onNewRound, not to a separate dismiss callback.
        OutlineButton(
            stringResource(R.string.hh_revisit_no),
            ui.onNewRound,
            enabled = !ui.busy,
        )
    } else if (view.revisitSent) {
        Gap()
        BodyText(stringResource(R.string.hh_revisit_sent), fillWidth = true)
    }
}

/**
 * Every gap in the card is this same 8 dp spacer, so changing it here respaces all phases at once.
 */
@Composable private fun Gap() = Spacer(Modifier.height(8.dp))
