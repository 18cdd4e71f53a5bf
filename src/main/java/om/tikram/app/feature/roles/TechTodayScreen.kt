/*
 * Shows the technician's day. An app bar holds the notifications button, a scrolling list holds
 * the current job, the next job and a role switch, and the role tab bar stays fixed at the bottom.
 * Both jobs use the same private card, drawn larger for the lead job. Every tap goes to a
 * callback, and no state is kept here.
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
import om.tikram.app.design.Banner
import om.tikram.app.design.BannerKind
import om.tikram.app.design.BodyText
import om.tikram.app.design.IconButton
import om.tikram.app.design.IconName
import om.tikram.app.design.TikramAppBar
import om.tikram.app.design.TikramCard
import om.tikram.app.design.TikramScreen
import om.tikram.app.design.TitleText
import om.tikram.app.design.TonalButton
import om.tikram.app.design.statusBarInset
import om.tikram.app.flow.techTabs

/**
 * The technician's day: the job to do now (or the day's last one once all are done) and the next
 * one; each opens its job card. A kept list shown while offline says so.
 */
@Composable
fun TechTodayScreen(
    state: TechTodayUiState,
    onOpenNotifications: () -> Unit,
    onOpenJob: (String) -> Unit,
    onSwitchRole: () -> Unit,
    onTab: (Int) -> Unit,
    offline: Boolean,
) {
    TikramScreen {
        Column(Modifier.fillMaxSize().padding(top = statusBarInset())) {
            TikramAppBar(
                state.company,
                subtitle = state.name,
                trailing = {
                    IconButton(IconName.bell, stringResource(R.string.mf_control_notifications), onOpenNotifications)
                },
            )
            // weight(1f) lets the list take the height above the tab bar and scroll inside it, so
            // the tab bar stays pinned.
            Column(
                Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                if (offline) Banner(stringResource(R.string.mf_state_offline_body), BannerKind.Offline)
                // Read once into a local so that the null check and the card below see the same
                // value and the compiler can smart-cast it.
                val now = state.now
                if (now == null) BodyText(stringResource(R.string.rt_no_job), muted = true)
                else TechJobCard(now, onOpenJob, lead = true)
                state.next?.let { TechJobCard(it, onOpenJob, lead = false) }
                TonalButton(stringResource(R.string.rn_switch_role), onSwitchRole, Modifier.fillMaxWidth())
            }
            // Tab 0 is always marked as selected on this screen; a tab tap passes its index to
            // onTab.
            RoleNavBar(techTabs(), selected = 0, onSelect = onTab)
        }
    }
}

/**
 * A tap anywhere on the card opens the job by its jobId. lead picks the larger title style. The
 * summary line is left out when blank, and the drive line when null.
 */
@Composable
private fun TechJobCard(job: TechJobUi, onOpenJob: (String) -> Unit, lead: Boolean) {
    TikramCard(onClick = { onOpenJob(job.jobId) }) {
        if (lead) TitleText(job.title) else BodyText(job.title, bold = true)
        if (job.line.isNotBlank()) BodyText(job.line, muted = true, small = true)
        job.drive?.let { BodyText(it, small = true) }
    }
}
