/*
 * Renders the pro leads screen body into a column: an optional setup checklist, a New/Sent/Won tab
 * strip, the selected tab's list, an optional repeat-lead block and a footnote at the bottom. All
 * data arrives as parameters and each user action goes back out through a callback, so the caller
 * owns the selected tab and the lead lists. The tab index in state chooses which list is shown.
 */
package om.tikram.app.feature.roles

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import om.tikram.app.R
import om.tikram.app.data.model.RepeatOffer
import om.tikram.app.design.FootNote
import om.tikram.app.feature.care.MuscatClock
import om.tikram.app.feature.repeat.RepeatLeadSection

/**
 * Column content of the pro leads screen: the optional business setup
 * checklist, the New/Sent/Won tabs with their lists, the repeat-lead
 * section and the footnote.
 */
@Composable
internal fun ColumnScope.proLeadsColumnContent(
    businessSetupChecklist: BusinessSetupChecklistState?,
    state: ProLeadsUiState,
    onTab: (Int) -> Unit,
    onOpenSent: (String) -> Unit,
    repeatOffers: List<RepeatOffer>,
    wonJobId: String?,
    repeatNote: String?,
    onAcceptDirect: (String) -> Unit,
    onDeclineDirect: (String) -> Unit,
    onProposeRepeat: (String, String) -> Unit,
    checklistStateHolder: SaveableStateHolder,
    onBusinessHoursChecklist: (() -> Unit)?,
    onCapabilitiesChecklist: (() -> Unit)?,
    checklistInitialExpansion: Boolean,
    businessSetupDisclosureScopeKey: List<String>?,
    onWhereChecklist: (() -> Unit)?,
    onLocationChecklist: (() -> Unit)?,
    onOpenLead: (String) -> Unit,
    onOpenWon: (String) -> Unit,
) {
    // The setup checklist sits above the tabs; its saveable state is kept
    // under a fixed key.
    if (businessSetupChecklist != null) {
        // Any rememberSaveable state inside the checklist is stored in the holder under this key,
        // so it is restored when the checklist leaves composition and comes back.
        checklistStateHolder.SaveableStateProvider("business-setup") {
            BusinessSetupChecklist(
                state = businessSetupChecklist,
                onBusinessHours = onBusinessHoursChecklist,
                onCapabilities = onCapabilitiesChecklist,
                initiallyExpanded = checklistInitialExpansion,
                disclosureScopeKey = businessSetupDisclosureScopeKey,
                onWhere = onWhereChecklist,
                onLocation = onLocationChecklist,
            )
        }
    }

    // Labels and counts are built in the same New, Sent, Won order, so index i of each refers to
    // the same tab; for example, 3 new, 1 sent and 0 won give counts [3, 1, 0].
    SegmentTabs(
        labels = listOf(
            stringResource(R.string.rl_tab_new),
            stringResource(R.string.rl_tab_sent),
            stringResource(R.string.rl_tab_won),
        ),
        selected = state.tab,
        onSelect = onTab,
        counts = listOf(state.newLeads.size, state.sent.size, state.won.size),
    )

    // Only 0 and 1 have their own branches, so any other value, including an out-of-range one,
    // shows the won list.
    when (state.tab) {
        0 -> {
            // Each click lambda is remembered, keyed on the callback and the lead, so it is
            // rebuilt only when either one changes.
            state.newLeads.forEach { lead ->
                val open = remember(onOpenLead, lead) { { onOpenLead(lead.invitationId) } }
                LeadCard(lead, open)
            }
            // The empty message depends only on new leads, so it can appear above a non-empty sent
            // section.
            if (state.newLeads.isEmpty()) EmptyLeads(stringResource(R.string.rl_empty_new))
            if (state.sent.isNotEmpty()) {
                // Sent leads are also listed below the new ones.
                SentSection(state.sent, onOpenSent)
            }
        }
        // The Sent tab shows either the empty message or the list, never both.
        1 -> {
            if (state.sent.isEmpty()) EmptyLeads(stringResource(R.string.rl_empty_sent))
            else SentSection(state.sent, onOpenSent)
        }
        else -> {
            // Each won row gets a remembered lambda the same way, passing its jobId to onOpenWon.
            state.won.forEach { won ->
                val open = remember(onOpenWon, won) { { onOpenWon(won.jobId) } }
                WonRow(won, open)
            }
            if (state.won.isEmpty()) EmptyLeads(stringResource(R.string.rl_empty_won))
        }
    }

    // Rendered below the tab content whichever tab is selected; hidden when
    // there are no repeat offers and no won job.
    if (repeatOffers.isNotEmpty() || wonJobId != null) {
        // The current date comes from MuscatClock on each composition and is passed in with the
        // offers; the note may be null.
        RepeatLeadSection(
            offers = repeatOffers,
            wonJobId = wonJobId,
            note = repeatNote,
            today = MuscatClock.today(),
            onAccept = onAcceptDirect,
            onDecline = onDeclineDirect,
            onPropose = onProposeRepeat,
        )
    }

    // The weighted spacer takes the column's leftover height, which pushes the footnote to the
    // bottom when the content is short.
    Spacer(Modifier.weight(1f))
    FootNote(stringResource(R.string.rl_foot), Modifier.padding(top = 4.dp))
}
