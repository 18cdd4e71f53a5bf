package om.tikram.app.feature.roles

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import om.tikram.app.R
import om.tikram.app.design.BodyText
import om.tikram.app.design.GhostButton
import om.tikram.app.design.PrimaryButton
import om.tikram.app.design.ScreenContent
import om.tikram.app.design.TikramAppBar
import om.tikram.app.design.TikramCard
import om.tikram.app.design.TikramScreen
import om.tikram.app.design.TikramText
import om.tikram.app.design.TikramType
import om.tikram.app.design.statusBarInset

/**
 * A household staff member's diagnosis: what was found ([dxTitle]) and what they said ([problem]),
 * with no price, the place of the job, and the send to the owner ([ownerFirstName]) for approval.
 * Once [sent], the screen says it waits for the owner and offers the way home.
 */
@Composable
fun StaffAskSendScreen(
    dxTitle: String,
    problem: String?,
    ownerFirstName: String?,
    cardReady: Boolean,
    sending: Boolean,
    sent: Boolean,
    onBack: () -> Unit,
    onSend: () -> Unit,
    onHome: () -> Unit,
    finalLocationSection: @Composable () -> Unit,
) {
    val owner = ownerFirstName ?: stringResource(R.string.rn_jobs_owner_fallback)
    TikramScreen {
        ScreenContent(
            topInset = statusBarInset(),
            horizontalPadding = 0.dp,
            bottomPadding = 0.dp,
            topBar = { TikramAppBar(title = stringResource(R.string.rn_staff_report), onBack = onBack) },
        ) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                TikramCard(padding = 16.dp, spacing = 8.dp) {
                    TikramText(dxTitle, type = TikramType.titleLarge)
                    problem?.takeIf { it.isNotBlank() }?.let { BodyText(it, fillWidth = true) }
                    BodyText(stringResource(R.string.rn_staff_no_prices), muted = true, small = true)
                }
                // The place is settled before the send; once sent it no longer changes here.
                if (!sent) finalLocationSection()
                if (sent) {
                    BodyText(stringResource(R.string.hh_report_held), fillWidth = true)
                    BodyText(stringResource(R.string.rn_staff_approval_wait, owner), muted = true)
                    GhostButton(stringResource(R.string.hm_home_title), onHome)
                } else {
                    PrimaryButton(
                        text = stringResource(R.string.jn_send_voice, owner),
                        onClick = onSend,
                        enabled = cardReady && !sending,
                    )
                }
            }
        }
    }
}
