/*
 * Draws the household staff member's home from a StaffHomeUiState, sending every action up through
 * a callback and keeping no state here. A fixed app bar and role nav bar frame a scrolling column
 * that holds the current visit, the waiting card, the counts line and the buttons. StaffVisitCard
 * renders the visit and is the only place the door-check button appears; it calls onItsHim and
 * shows loading while ui.sending is true. Each optional line or card is dropped when its field is
 * null.
 */
package om.tikram.app.feature.roles

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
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
import om.tikram.app.design.Banner
import om.tikram.app.design.BannerKind
import om.tikram.app.design.BodyText
import om.tikram.app.design.GhostButton
import om.tikram.app.design.IconButton
import om.tikram.app.design.IconName
import om.tikram.app.design.MicUi
import om.tikram.app.design.PrimaryButton
import om.tikram.app.design.TikramAppBar
import om.tikram.app.design.TikramCard
import om.tikram.app.design.TikramScreen
import om.tikram.app.design.TitleText
import om.tikram.app.design.TonalButton
import om.tikram.app.design.statusBarInset

/**
 * The household staff's home: the day's visits, the current one with its door check, a job held
 * for the owner's approval and the home's counts line. [onReport] is null when the member may not
 * report; [voiceState] null hides the mic.
 */
@Composable
fun StaffHomeScreen(
    ui: StaffHomeUiState,
    onItsHim: () -> Unit,
    onBack: () -> Unit,
    onSwitcherTap: () -> Unit,
    onTab: (Int) -> Unit,
    onReport: (() -> Unit)?,
    onVoice: () -> Unit,
    onRoles: () -> Unit,
    onProfile: () -> Unit,
    voiceState: MicUi?,
) {
    TikramScreen {
        Column(Modifier.fillMaxSize().padding(top = statusBarInset())) {
            // The greeting title appears only when greetingName is set; with no name the bar is
            // given a null title.
            TikramAppBar(
                ui.greetingName?.let { stringResource(R.string.hm_greet_morning, it) },
                onBack = onBack,
                subtitle = ui.sub,
                trailing = {
                    Row {
                        // Role switching can be reached from two places that call different
                        // callbacks: this grid icon calls onRoles, and the full-width button below
                        // calls onSwitcherTap.
                        IconButton(IconName.grid, stringResource(R.string.rn_switch_role), onRoles)
                        IconButton(IconName.user, stringResource(R.string.mf_nav_me), onProfile)
                    }
                },
            )
            Column(
                Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Reading ui.visit into a local lets the else branch pass it on as non-null.
                val visit = ui.visit
                if (visit == null) BodyText(stringResource(R.string.rt_no_job), muted = true)
                else StaffVisitCard(visit, ui.sending, onItsHim)
                // The card is shown only when waitingTitle is set; a waitingNote without a title
                // is not shown.
                ui.waitingTitle?.let { title ->
                    TikramCard {
                        BodyText(title, bold = true)
                        ui.waitingNote?.let { BodyText(it, muted = true, small = true) }
                    }
                }
                ui.baytiLine?.let { BodyText(it, muted = true, small = true) }
                // Both gates must pass: ui.report must be true and onReport must be non-null. The
                // null check also lets onReport be passed on as a non-null lambda.
                if (ui.report && onReport != null) {
                    GhostButton(stringResource(R.string.rn_staff_report), onReport)
                }
                // voiceState only decides whether the voice button shows; the button itself calls
                // onVoice.
                if (voiceState != null) TonalButton(stringResource(R.string.btn_voice), onVoice, icon = IconName.mic)
                TonalButton(stringResource(R.string.rn_switch_role), onSwitcherTap, Modifier.fillMaxWidth())
            }
            // The staff bar always marks entry 0 as selected, and taps go to onTab.
            RoleNavBar(ui.tabs, selected = 0, onSelect = onTab)
        }
    }
}

@Composable
private fun StaffVisitCard(visit: StaffVisit, sending: Boolean, onItsHim: () -> Unit) {
    TikramCard {
        TitleText(visit.title)
        // Blank technician and window lines are skipped rather than drawn as empty text.
        if (visit.techLine.isNotBlank()) BodyText(visit.techLine, muted = true, small = true)
        if (visit.window.isNotBlank()) BodyText(visit.window, small = true)
        BodyText(visit.stageLine, bold = true)
        visit.code?.let { BodyText(stringResource(R.string.rn_jobs_code, it), small = true) }
        visit.rules.forEach { BodyText(it, small = true) }
        visit.approvalWait?.let { Banner(it, BannerKind.Info) }
        // The door check is offered once the technician is at the door and until it is confirmed.
        if (visit.stage == VisitStage.AtTheDoor && !visit.verified) {
            // The label names the technician by techFirst, and the button shows loading while
            // sending is true.
            PrimaryButton(
                stringResource(R.string.jba_its_him, visit.techFirst),
                onItsHim,
                Modifier.fillMaxWidth(),
                loading = sending,
            )
        }
    }
}
