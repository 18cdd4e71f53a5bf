/*
 * Compose screens for raising a concern about a professional: a profile screen whose footer starts
 * the flow, and a concern screen that shows a filing form until an acknowledgement exists and a
 * receipt after it. Both screens hold no state of their own. They draw from a UI state object and
 * pass every tap and keystroke out through callbacks, so the screen changes only after the owner
 * updates text, danger mark, sending, failed or ack. ConcernRules decides whether text is sendable
 * and whether a concern counts as immediate. The private BoxField supplies the free-text input.
 */
package om.tikram.app.feature.concern

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import om.tikram.app.R
import om.tikram.app.data.model.ConcernReceiptLine
import om.tikram.app.data.model.ConcernRules
import om.tikram.app.design.ChipStyle
import om.tikram.app.design.Chip
import om.tikram.app.design.Avatar
import om.tikram.app.design.TikramAppBar
import om.tikram.app.design.HomeIndicatorMock
import om.tikram.app.design.FootNote
import om.tikram.app.design.TonalButton
import om.tikram.app.design.TikramScreen
import om.tikram.app.design.statusBarInset
import om.tikram.app.design.ScreenContent
import om.tikram.app.design.PrimaryButton
import om.tikram.app.design.GhostButton
import om.tikram.app.design.TikramCard
import om.tikram.app.design.IconName
import om.tikram.app.design.jobNumber
import om.tikram.app.design.PillKind
import om.tikram.app.design.NoticeCard
import om.tikram.app.design.emergencyStringResource
import om.tikram.app.design.TikramText
import om.tikram.app.design.BodyText
import om.tikram.app.design.TikramType
import om.tikram.app.design.LocalTikramColors
import om.tikram.app.design.ink
import om.tikram.app.design.ink2
import om.tikram.app.design.ink3
import om.tikram.app.design.emberText

/**
 * Shared entry point into the concern flow: a tonal button with a warning icon that passes the
 * caller's modifier through unchanged.
 */
@Composable
fun ReportConcernButton(onClick: () -> Unit, modifier: Modifier = Modifier) {
    TonalButton(
        stringResource(R.string.cnc_button),
        onClick,
        modifier,
        IconName.warning,
    )
}

/* ----- Professional profile: name, company, the profile notes and the
 * email fallback; the concern button stays in the footer regardless ----- */
@Composable
fun ProProfileScreen(
    state: ProProfileUiState,
    onBack: () -> Unit,
    onReport: () -> Unit,
    onEmail: () -> Unit,
) {
    // Colours are read once from the composition local and reused for every text in the body.
    val c = LocalTikramColors.current
    TikramScreen {
        // ifBlank turns an empty or whitespace-only company into null, so the app bar drops its
        // subtitle. The company line in the body is skipped under the same condition.
        ScreenContent(
            statusBarInset(),
            headerSpacing = 0.dp, contentSpacing = 12.dp,
            header = {
                TikramAppBar(state.name,
                    subtitle = state.company.ifBlank { null }, onBack = onBack)
            },
            footer = { ReportConcernButton(onReport) },
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Avatar(state.avatar, size = 72.dp, initialsSize = 22.dp, label = state.name)
                // weight(1f) lets the name column take the width left after the 72dp avatar and
                // the 14dp gap.
                Column(Modifier.weight(1f),
                    horizontalAlignment = Alignment.Start) {
                    TikramText(state.name, TikramType.titleLarge, color = c.ink)
                    if (state.company.isNotBlank()) {
                        TikramText(state.company, TikramType.bodyLarge,
                            color = c.ink2, modifier = Modifier.padding(top = 2.dp))
                    }
                }
            }
            BodyText(stringResource(R.string.cnc_profile_note),
                italic = true)
            BodyText(stringResource(R.string.cnc_profile_process))
            // The button label is built by formatting cnc_email_button with the cnc_email string
            // as its argument. The concern screen builds the same label from that argument.
            GhostButton(
                stringResource(R.string.cnc_email_button, stringResource(R.string.cnc_email)),
                onEmail, icon = IconName.document)
            FootNote(emergencyStringResource(R.string.cnc_authorities),
                color = c.ink3)
        }
        HomeIndicatorMock()
    }
}

/* ----- The concern path ---------------------------------------------- */
@Composable
fun ReportConcernScreen(
    state: ConcernUiState,
    onBack: () -> Unit,
    onText: (String) -> Unit,
    onDanger: (Boolean) -> Unit,
    onSend: () -> Unit,
    onEmail: () -> Unit,
    onEmergency: () -> Unit,
    onDone: () -> Unit,
) {
    // Colours come from the same composition local as the profile screen, for the fail text,
    // receipt id and footnote.
    val c = LocalTikramColors.current
    // A category that is immediate by rule forces the danger mark on and
    // locks the chip.
    val forcedImmediate = ConcernRules.categoryIsImmediate(state.category)
    // Combines the category rule with the user's own mark. The chip style and the italic note
    // under the chip both follow this single value, so they always agree.
    val localImmediate = ConcernRules.immediate(state.category, state.dangerMarked)
    // Resolved once and reused by the partial-delivery note, the failure message and the email
    // button.
    val emailArgs = stringResource(R.string.cnc_email)
    TikramScreen {
        ScreenContent(
            statusBarInset(),
            headerSpacing = 0.dp, contentSpacing = 12.dp,
            header = {
                TikramAppBar(
                    stringResource(R.string.cnc_title),
                    subtitle = jobNumber(state.jobRef)?.let {
                        // Used only when jobNumber returns non-null for the job reference.
                        // Otherwise the subtitle falls back to cnc_about, which names the
                        // professional without a job.
                        stringResource(R.string.cnc_about_job, state.name, it)
                    } ?: stringResource(R.string.cnc_about, state.name),
                    onBack = onBack,
                )
            },
            footer = {
                // Once acknowledged only Done is offered; otherwise Send.
                if (state.acked) {
                    PrimaryButton(stringResource(R.string.cnc_done), onDone, icon = IconName.check)
                } else {
                    // Send is disabled while the text fails textOk or a send is in flight. During
                    // sending the button also shows its loading state, which blocks a second tap
                    // from firing onSend again.
                    PrimaryButton(
                        stringResource(R.string.cnc_send),
                        onSend,
                        enabled = ConcernRules.textOk(state.text) && !state.sending,
                        loading = state.sending,
                        icon = IconName.send,
                    )
                }
            },
        ) {
            // Copied into a local so the null check below smart-casts it to non-null; a property
            // read on the state would not smart-cast.
            val ack = state.ack
            if (ack != null) {
                // Receipt: the confirmed lines, then a partial-delivery note
                // when not everything went through.
                val confirmed = ack.confirmed().map {
                    when (it) {
                        ConcernReceiptLine.Logged -> stringResource(R.string.cnc_ack_logged)
                        ConcernReceiptLine.ContactBlocked -> stringResource(R.string.cnc_blocked)
                        ConcernReceiptLine.CategoryBlocked -> stringResource(R.string.cnc_ack_now)
                        // A null windowDays is formatted as 0.
                        ConcernReceiptLine.Window -> stringResource(R.string.cnc_ack_window, ack.windowDays ?: 0)
                        ConcernReceiptLine.AiCheck -> stringResource(R.string.cnc_ack_ai)
                    }
                }
                NoticeCard(
                    stringResource(R.string.cnc_ack_title),
                    confirmed.joinToString(" "), IconName.check,
                    kind = PillKind.Ok,
                )
                // Partial delivery adds a note that points to the email address, without hiding
                // the confirmed lines.
                if (ack.partial) {
                    BodyText(stringResource(R.string.cnc_ack_partial, emailArgs))
                }
                // The id reads as a log entry when the log was kept,
                // otherwise as a reference.
                if (ack.id.isNotBlank()) {
                    val label =
                        if (ack.logKept) R.string.cnc_log_id
                        else R.string.cnc_ref_id
                    // The chosen label is formatted with the acknowledgement id.
                    TikramText(stringResource(label, ack.id),
                        TikramType.titleMedium, color = c.ink)
                }
            } else {
                // The pre-filing brief.
                BodyText(stringResource(R.string.cnc_intro))
                // The two italic paragraphs explain the steps before filing. The second uses the
                // emergency-aware resource lookup.
                BodyText(stringResource(R.string.cnc_steps_asked),
                    italic = true)
                BodyText(emergencyStringResource(R.string.cnc_steps),
                    italic = true)
                // User danger mark: shown always, fixed on for categories
                // that are immediate by rule.
                Chip(
                    stringResource(R.string.cnc_danger),
                    style = if (localImmediate) ChipStyle.Selected else ChipStyle.Plain,
                    onClick = if (forcedImmediate) null else ({ onDanger(!state.dangerMarked) }),
                    selectable = true,
                    enabled = !forcedImmediate,
                )
                // Says whether the concern is treated as immediate, using the same value as the
                // chip's selected state.
                BodyText(if (localImmediate)
                    stringResource(R.string.cnc_danger_on)
                else stringResource(R.string.cnc_danger_off), italic = true)
                // The hint is resolved here because BoxField needs it as a plain string, both for
                // its placeholder and for its accessibility description.
                val hint = stringResource(R.string.cnc_hint)
                TikramCard(padding = 14.dp, radius = 14.dp) {
                    BoxField(state.text, hint, onText)
                }
                // A failed send leaves the form and its text in place. The message names the email
                // fallback, and Send stays enabled again once sending is false and the text passes
                // textOk.
                if (state.failed) {
                    TikramText(
                        stringResource(R.string.cnc_fail, emailArgs),
                        TikramType.bodyMedium,
                        color = c.emberText,
                    )
                }
            }
            // Email fallback: "no path blocked".
            GhostButton(stringResource(R.string.cnc_email_button, emailArgs), onEmail,
                icon = IconName.document)
            // Always reachable.
            GhostButton(emergencyStringResource(R.string.cnc_emergency),
                onEmergency, color = c.emberText, icon = IconName.phone)
            // The emergency button and the authorities footnote sit outside the ack branch, so
            // they appear both before and after filing.
            FootNote(emergencyStringResource(R.string.cnc_authorities),
                color = c.ink3)
            // Extra 8dp after the footnote, below the content spacing.
            Spacer(Modifier.height(8.dp))
        }
        HomeIndicatorMock()
    }
}

/**
 * A controlled text field with a placeholder. The Box stacks the hint text under the
 * BasicTextField, and the field shows whatever value it is given. onValue must therefore write the
 * new text back into state, or typing will not appear. The box is at least 96dp tall, and its
 * semantics carry the hint as the content description, so the description stays even after the
 * visible hint goes.
 */
@Composable
private fun BoxField(value: String, hint: String, onValue: (String) -> Unit) {
    val c = LocalTikramColors.current
    val semantic = Modifier
        .fillMaxWidth()
        .heightIn(min = 96.dp)
        .semantics { contentDescription = hint }
    Box(modifier = semantic) {
        // The check uses isEmpty, so a single space already hides the placeholder.
        if (value.isEmpty()) {
            BodyText(hint, color = c.ink3)
        }
        BasicTextField(
            value = value, onValueChange = onValue,
            modifier = Modifier.fillMaxWidth(),
            textStyle = LocalTextStyle.current.copy(color = c.ink),
            cursorBrush = SolidColor(c.primary),
        )
    }
}
