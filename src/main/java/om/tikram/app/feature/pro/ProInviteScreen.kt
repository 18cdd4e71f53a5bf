/*
 * Renders an invitation to quote from ProInviteUiState and keeps one piece of local state: whether
 * the decline dialog is open. The scrolling body shows the banners, the job card, photo captions,
 * transcripts, answered questions, same-visit extras and the hidden-until-award items. The price
 * and decline buttons sit below the scroll. Declining opens DeclineDialog, which collects a reason
 * key and an optional note and passes them to onDecline together with a callback that closes the
 * dialog. The dialog therefore stays open until the caller runs that callback or the user
 * dismisses it.
 */
package om.tikram.app.feature.pro

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import om.tikram.app.R
import om.tikram.app.data.model.RejectInvitationIn
import om.tikram.app.design.Banner
import om.tikram.app.design.BannerKind
import om.tikram.app.design.BodyText
import om.tikram.app.design.Field
import om.tikram.app.design.GhostButton
import om.tikram.app.design.IconButton
import om.tikram.app.design.IconName
import om.tikram.app.design.OptionCard
import om.tikram.app.design.PrimaryButton
import om.tikram.app.design.SectionTitle
import om.tikram.app.design.TikramAppBar
import om.tikram.app.design.TikramCard
import om.tikram.app.design.TikramScreen
import om.tikram.app.design.TitleText
import om.tikram.app.design.statusBarInset

/**
 * An invitation to quote: who asks (the merchant line), the price and time left, what the job is
 * (title, likely cause, summary, photos, answers), what stays hidden until the award, then the
 * offer and decline actions. Declining asks for a reason and an optional note.
 */
@Composable
fun ProInviteScreen(
    state: ProInviteUiState,
    onOpenNotifications: () -> Unit,
    onPrice: () -> Unit,
    onDecline: (reasonKey: String, note: String?, onDeclined: () -> Unit) -> Unit,
    onBack: () -> Unit,
) {
    // Keyed on invitationId, the flag survives recreation but resets to false when another
    // invitation is shown, so a dialog opened for one invitation does not reappear on the next.
    var declining by rememberSaveable(state.invitationId) { mutableStateOf(false) }
    TikramScreen {
        Column(Modifier.fillMaxSize().padding(top = statusBarInset())) {
            TikramAppBar(
                state.merchant.company,
                onBack = onBack,
                subtitle = state.merchant.person,
                trailing = {
                    IconButton(IconName.bell, stringResource(R.string.mf_control_notifications), onOpenNotifications)
                },
            )
            // weight(1f) leaves room below for the action column, so the price and decline buttons
            // stay visible while the body scrolls.
            Column(
                Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                state.urgentBrief?.let { Banner(it, BannerKind.Error) }
                TikramCard {
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                        // When amount is null only the timer is drawn in this row.
                        state.amount?.let { TitleText(it) }
                        BodyText(state.timer, muted = true)
                    }
                    TitleText(state.symptom)
                    // A null diagnosis or jobSummary and a blank asset each drop their line from
                    // the card.
                    state.diagnosis?.let { BodyText(it.text) }
                    if (state.asset.isNotBlank()) BodyText(state.asset, muted = true)
                    state.jobSummary?.let { BodyText(it) }
                }
                // Photos appear here only as their captions; no image is drawn.
                state.photos.forEach { BodyText(it.caption, muted = true, small = true) }
                state.transcripts.forEach { BodyText(it, italic = true) }
                // The answers card appears only when there is at least one label and value pair;
                // each pair is drawn as a small muted label over its value.
                if (state.answered.isNotEmpty()) {
                    TikramCard {
                        state.answered.forEach { (label, value) ->
                            BodyText(label, muted = true, small = true)
                            BodyText(value)
                        }
                    }
                }
                state.sameVisit.forEach { visit ->
                    TikramCard {
                        BodyText(visit.what, bold = true)
                        visit.benefit?.let { BodyText(it, muted = true) }
                    }
                }
                // This card is drawn even when hidden is empty.
                TikramCard {
                    state.hidden.forEach { (label, sub) ->
                        BodyText(label, bold = true)
                        BodyText(sub, muted = true, small = true)
                    }
                }
                // The notice and decline-error banners come last in the scroll, after all the job
                // content.
                state.answerNotice?.let { Banner(it) }
                state.declineError?.let { Banner(it, BannerKind.Error) }
            }
            // This column sits outside the scroll. If neither action is available it draws only
            // its padding.
            Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (state.acceptAvailable) PrimaryButton(stringResource(R.string.pri_price), onPrice, Modifier.fillMaxWidth())
                if (state.rejectAvailable) {
                    // The decline button only opens the dialog; nothing is sent until a reason is
                    // chosen and confirmed there.
                    GhostButton(stringResource(R.string.pri_decline), { declining = true })
                }
            }
        }
    }
    // The dialog is composed only while declining is true, which also drops the dialog's own
    // remembered reason and note when it closes.
    if (declining) {
        // The no-capacity label prefers declineBusyUntilLine, then declineBusyScope, and otherwise
        // uses the default string. The trailing lambda passed to onDecline resets declining, so
        // the dialog closes only when the caller invokes it, for example after the decline goes
        // through.
        DeclineDialog(
            busyLine = state.declineBusyUntilLine ?: state.declineBusyScope,
            sending = state.declineSending,
            onDismiss = { declining = false },
            onSend = { reason, note -> onDecline(reason, note) { declining = false } },
        )
    }
}

/** The decline reasons of the server's closed vocabulary, with an optional note. */
@Composable
private fun DeclineDialog(
    busyLine: String?,
    sending: Boolean,
    onDismiss: () -> Unit,
    onSend: (String, String?) -> Unit,
) {
    // Neither value is keyed, but both leave composition when the dialog closes, so each time the
    // dialog opens, no reason is selected and the note is empty.
    var reason by rememberSaveable { mutableStateOf<String?>(null) }
    var note by rememberSaveable { mutableStateOf("") }
    // The keys are the RejectInvitationIn constants that are passed to onSend, in this fixed
    // order; only the no-capacity label can be replaced, by busyLine.
    val reasons = listOf(
        RejectInvitationIn.NO_CAPACITY to (busyLine ?: stringResource(R.string.pri_decline_no_capacity)),
        RejectInvitationIn.TOO_FAR to stringResource(R.string.pri_decline_too_far),
        RejectInvitationIn.NOT_MY_TRADE to stringResource(R.string.pri_decline_not_trade),
        RejectInvitationIn.OTHER to stringResource(R.string.pri_decline_other),
    )
    // Confirm is enabled only once a reason is chosen and nothing is sending. Outside taps, back
    // and the cancel button all call onDismiss and are not disabled while sending.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.pri_decline_title)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Tapping a card makes it the single selected reason. Every option is disabled
                // while sending, so the choice cannot change during a request.
                reasons.forEach { (key, label) ->
                    OptionCard(label, selected = reason == key, onClick = { reason = key }, enabled = !sending)
                }
                SectionTitle(stringResource(R.string.pri_decline_note))
                // The note is optional: on confirm, a blank or all-space note is sent as null and
                // any other note as typed.
                Field(stringResource(R.string.pri_decline_note_optional), note, { note = it }, enabled = !sending)
            }
        },
        confirmButton = {
            TextButton(
                onClick = { reason?.let { onSend(it, note.takeIf(String::isNotBlank)) } },
                enabled = reason != null && !sending,
            ) { Text(stringResource(R.string.pri_decline)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.rn_switch_cancel)) } },
    )
}
