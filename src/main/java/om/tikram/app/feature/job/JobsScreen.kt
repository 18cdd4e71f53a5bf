/*
 * Draws the jobs list and its cards from JobsUiState and passes every tap back as a callback,
 * carrying the item's id where there is one. The selected tab, the confirm steps and the busy
 * flags all come from the state, and nothing is remembered here. The tab chips call `onTab`. A
 * `when` then shows loading, offline or error, the active tab (open requests, then active jobs) or
 * the past tab, and the refresh and new-request buttons follow in every case. Every card type runs
 * its two-step removal through ConfirmRow, which reads the card's confirm and busy flags.
 */
package om.tikram.app.feature.job

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import om.tikram.app.R
import om.tikram.app.design.BottomNav
import om.tikram.app.design.Chip
import om.tikram.app.design.ChipStyle
import om.tikram.app.design.GhostButton
import om.tikram.app.design.LocalTikramColors
import om.tikram.app.design.NavTab
import om.tikram.app.design.PrimaryButton
import om.tikram.app.design.ScreenContent
import om.tikram.app.design.StateBlock
import om.tikram.app.design.StateKind
import om.tikram.app.design.TikramAppBar
import om.tikram.app.design.TikramCard
import om.tikram.app.design.TikramScreen
import om.tikram.app.design.TikramText
import om.tikram.app.design.TikramType
import om.tikram.app.design.TonalButton
import om.tikram.app.design.ink
import om.tikram.app.design.ink2
import om.tikram.app.design.statusBarInset

/** The brief under a job card's title; none when it is blank or only repeats the title. */
fun jobsCardSummary(title: String, brief: String?): String? =
    brief?.trim()?.takeIf { it.isNotEmpty() && !it.equals(title.trim(), ignoreCase = true) }

/**
 * The jobs list: the requests still open, the active jobs (tab 0) and the past ones (tab 1), each
 * with its own actions — follow, track, see offers, approve or decline a request, remove a request,
 * delete a job; the two-step ones confirm first.
 */
@Composable
fun JobsScreen(
    state: JobsUiState,
    onTab: (Int) -> Unit,
    onOpen: (String) -> Unit,
    onTrack: (String) -> Unit,
    onNew: () -> Unit,
    onRetry: () -> Unit,
    onBell: () -> Unit,
    onNav: (NavTab) -> Unit,
    bellShown: Boolean,
    refreshing: Boolean,
    onRefresh: () -> Unit,
    onSeeOffers: (String) -> Unit,
    onApprove: (String) -> Unit,
    onDecline: (String) -> Unit,
    onConfirmDecline: (String) -> Unit,
    onKeep: () -> Unit,
    onOpenRequest: (String) -> Unit,
    onRemoveRequest: (String) -> Unit,
    onConfirmRemoveRequest: (String) -> Unit,
    onKeepRequest: () -> Unit,
    onDeleteJob: (String) -> Unit,
    onConfirmDeleteJob: (String) -> Unit,
    onKeepJob: () -> Unit,
) {
    val c = LocalTikramColors.current
    TikramScreen {
        ScreenContent(
            statusBarInset(),
            header = {
                TikramAppBar(
                    stringResource(R.string.mf_nav_jobs),
                    trailing = if (bellShown) ({ GhostButton(stringResource(R.string.mf_control_notifications), onBell) }) else null,
                )
            },
            footer = { BottomNav(NavTab.Jobs, onNav, hasUnread = state.notifications) },
        ) {
            // The optional live line sits above the tabs and is shown on both tabs.
            state.live?.let { TikramText(it, TikramType.titleMedium, color = c.ink) }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Tab 0 means active and tab 1 means past. Any other value selects neither chip
                // and, through the `else` below, shows the past list.
                Chip(stringResource(R.string.bs_status_active), style = if (state.tab == 0) ChipStyle.Selected else ChipStyle.Plain, onClick = { onTab(0) })
                Chip(stringResource(R.string.jobs_pearl_done), style = if (state.tab == 1) ChipStyle.Selected else ChipStyle.Plain, onClick = { onTab(1) })
            }
            when {
                // Loading is checked first. Any other state that isn't Ready shows Offline for
                // `JobsLoad.Offline` and Error otherwise, and both retry through `onRetry`.
                state.load == JobsLoad.Loading -> StateBlock(StateKind.Loading, title = stringResource(R.string.mf_state_loading_title))
                state.load != JobsLoad.Ready -> StateBlock(
                    if (state.load == JobsLoad.Offline) StateKind.Offline else StateKind.Error,
                    title = stringResource(if (state.load == JobsLoad.Offline) R.string.mf_state_offline_title else R.string.mf_state_error_title),
                    onAction = onRetry,
                )
                state.tab == 0 -> {
                    // Open requests come before active jobs. The empty block appears only when
                    // both lists are empty.
                    state.open.forEach { r -> OpenRequestCard(r, onOpenRequest, onRemoveRequest, onConfirmRemoveRequest, onKeepRequest) }
                    state.active.forEach { j ->
                        ActiveJobCard(j, onOpen, onTrack, onSeeOffers, onApprove, onDecline, onConfirmDecline, onKeep, onDeleteJob, onConfirmDeleteJob, onKeepJob)
                    }
                    if (state.open.isEmpty() && state.active.isEmpty()) StateBlock(StateKind.Empty, title = stringResource(R.string.mf_state_empty_title))
                }
                else -> {
                    state.past.forEach { p -> PastJobCard(p, onOpen, onDeleteJob, onConfirmDeleteJob, onKeepJob) }
                    if (state.past.isEmpty()) StateBlock(StateKind.Empty, title = stringResource(R.string.jobs_past_empty))
                }
            }
            // Refresh is hidden while a refresh runs, and no progress indicator replaces it.
            if (!refreshing) GhostButton(stringResource(R.string.jc_refresh), onRefresh)
            // The new-request button shows in every load state, including loading and errors.
            PrimaryButton(stringResource(R.string.jobs_open_untitled), onNew)
        }
    }
}

/**
 * An open request, where tapping the whole card opens it by id. Removal is offered only when the
 * request is removable and not on hold.
 */
@Composable
private fun OpenRequestCard(
    r: OpenRequestUi,
    onOpen: (String) -> Unit,
    onRemove: (String) -> Unit,
    onConfirmRemove: (String) -> Unit,
    onKeep: () -> Unit,
) {
    val c = LocalTikramColors.current
    TikramCard(onClick = { onOpen(r.id) }, gap = 6.dp) {
        TikramText(r.title, TikramType.titleMedium, color = c.ink)
        TikramText(r.status, TikramType.bodySmall, color = c.ink2)
        r.last?.let { TikramText(it, TikramType.bodySmall, color = c.ink2) }
        if (r.removable && !r.hold) {
            // Removing a request uses the same cancel, confirm and keep labels that the job cards
            // use for deletion.
            ConfirmRow(r.confirmRemove, r.removing, stringResource(R.string.jc_cancel_request), stringResource(R.string.jc_confirm_request),
                stringResource(R.string.jc_keep_request), { onRemove(r.id) }, { onConfirmRemove(r.id) }, onKeep)
        }
    }
}

/**
 * An active job's card. It can show tracking, offers, a pending approval and deletion, each gated
 * by its own flag.
 */
@Composable
private fun ActiveJobCard(
    j: JobCardUi,
    onOpen: (String) -> Unit,
    onTrack: (String) -> Unit,
    onSeeOffers: (String) -> Unit,
    onApprove: (String) -> Unit,
    onDecline: (String) -> Unit,
    onConfirmDecline: (String) -> Unit,
    onKeep: () -> Unit,
    onDelete: (String) -> Unit,
    onConfirmDelete: (String) -> Unit,
    onKeepJob: () -> Unit,
) {
    val c = LocalTikramColors.current
    TikramCard(onClick = { onOpen(j.id) }, gap = 6.dp) {
        TikramText(j.title, TikramType.titleMedium, color = c.ink)
        j.summary?.let { TikramText(it, TikramType.bodySmall, color = c.ink2) }
        TikramText(j.sub, TikramType.bodySmall, color = c.ink2)
        // The live line is skipped when it equals `sub`, so the same text isn't shown twice.
        j.liveLine?.takeIf { it != j.sub }?.let { TikramText(it, TikramType.bodyMedium, color = c.ink) }
        j.offersLine?.let { TikramText(it, TikramType.bodySmall, color = c.ink2) }
        TikramText(j.price, TikramType.titleMedium, color = c.ink)
        j.code?.let { TikramText(stringResource(R.string.rn_jobs_code, it), TikramType.bodySmall, color = c.ink2) }
        j.jobRef?.let { TikramText(stringResource(R.string.jobs_ref, it), TikramType.bodySmall, color = c.ink2) }
        if (j.track) TonalButton(stringResource(R.string.jobs_pearl_on_way), { onTrack(j.id) })
        if (j.seeOffers) TonalButton(stringResource(R.string.jobs_see_offers), { onSeeOffers(j.id) })
        // `declineConfirm` swaps approve and decline for the confirm-decline and keep pair. While
        // `approvalBusy` is set, approve shows as loading and both decline buttons are disabled,
        // but keep stays enabled.
        if (j.approval) {
            j.approvalPrice?.let { TikramText(it, TikramType.bodyMedium, color = c.ink) }
            if (j.declineConfirm) {
                PrimaryButton(stringResource(R.string.jd_pro_decline), { onConfirmDecline(j.id) }, enabled = !j.approvalBusy)
                GhostButton(stringResource(R.string.jc_keep_request), onKeep)
            } else {
                PrimaryButton(stringResource(R.string.appr_waiting_you), { onApprove(j.id) }, loading = j.approvalBusy)
                GhostButton(stringResource(R.string.jd_pro_decline), { onDecline(j.id) }, enabled = !j.approvalBusy)
            }
        }
        if (j.deletable) {
            ConfirmRow(j.confirmDelete, j.deleting, stringResource(R.string.jc_cancel_request), stringResource(R.string.jc_confirm_request),
                stringResource(R.string.jc_keep_request), { onDelete(j.id) }, { onConfirmDelete(j.id) }, onKeepJob)
        }
    }
}

/**
 * A past job's card, with an optional note and the same two-step delete as an active job.
 */
@Composable
private fun PastJobCard(
    p: PastJobUi,
    onOpen: (String) -> Unit,
    onDelete: (String) -> Unit,
    onConfirmDelete: (String) -> Unit,
    onKeep: () -> Unit,
) {
    val c = LocalTikramColors.current
    TikramCard(onClick = { onOpen(p.id) }, gap = 6.dp) {
        TikramText(p.title, TikramType.titleMedium, color = c.ink)
        p.summary?.let { TikramText(it, TikramType.bodySmall, color = c.ink2) }
        TikramText(p.sub, TikramType.bodySmall, color = c.ink2)
        TikramText(p.price, TikramType.bodyMedium, color = c.ink)
        // A good note uses the main ink; any other note uses the secondary ink.
        p.note?.let { TikramText(it, TikramType.bodySmall, color = if (p.noteGood) c.ink else c.ink2) }
        if (p.deletable) {
            ConfirmRow(p.confirmDelete, p.deleting, stringResource(R.string.jc_cancel_request), stringResource(R.string.jc_confirm_request),
                stringResource(R.string.jc_keep_request), { onDelete(p.id) }, { onConfirmDelete(p.id) }, onKeep)
        }
    }
}

/** An action that asks once more before it runs. */
@Composable
private fun ConfirmRow(
    confirming: Boolean,
    busy: Boolean,
    ask: String,
    confirm: String,
    keep: String,
    onAsk: () -> Unit,
    onConfirm: () -> Unit,
    onKeep: () -> Unit,
) {
    // While confirming, the confirm and keep buttons sit side by side; otherwise there is only the
    // ask button. `busy` disables every button in either state. For example, confirming=true with
    // busy=true shows both buttons disabled.
    if (confirming) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TonalButton(confirm, onConfirm, enabled = !busy)
            GhostButton(keep, onKeep, enabled = !busy)
        }
    } else {
        GhostButton(ask, onAsk, enabled = !busy)
    }
}
