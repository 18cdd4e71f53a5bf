/*
 * The household invite and join screens, written as stateless composables: every value comes from
 * the caller, and every tap goes back out through a callback. Each public screen passes its title,
 * back action, bottom actions and body into HouseholdStep, which lays them out the same way every
 * time. The inviter's side runs from the role choice to the permissions and then to the link
 * screen. HouseholdJoinScreen is the invitee's side. LinesCard draws the "can" and "cannot" lists
 * on both sides, and callers skip it when a list is empty.
 */
package om.tikram.app.feature.roles

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import om.tikram.app.R
import om.tikram.app.design.Banner
import om.tikram.app.design.BannerKind
import om.tikram.app.design.BodyText
import om.tikram.app.design.Field
import om.tikram.app.design.GhostButton
import om.tikram.app.design.IconName
import om.tikram.app.design.KvRow
import om.tikram.app.design.LocalTikramColors
import om.tikram.app.design.OptionCard
import om.tikram.app.design.PrimaryButton
import om.tikram.app.design.ScreenContent
import om.tikram.app.design.SectionTitle
import om.tikram.app.design.TikramAppBar
import om.tikram.app.design.TikramCard
import om.tikram.app.design.TikramScreen
import om.tikram.app.design.TikramText
import om.tikram.app.design.TikramType
import om.tikram.app.design.TonalButton
import om.tikram.app.design.ink
import om.tikram.app.design.ink2
import om.tikram.app.design.statusBarInset

/** The invite's first step: which kind of person is joining. */
@Composable
fun HouseholdRoleScreen(
    options: List<RoleChoiceUi>,
    selected: String?,
    onSelect: (String) -> Unit,
    onBack: () -> Unit,
    onContinue: () -> Unit,
) {
    // Continue stays disabled until some role is selected; selection lives with the caller, which
    // learns the picked id through onSelect.
    HouseholdStep(
        title = stringResource(R.string.hh_role_title),
        onBack = onBack,
        actions = { PrimaryButton(stringResource(R.string.eq_continue), onContinue, enabled = selected != null) },
    ) {
        // Selected state is a plain id comparison, so a null selected marks no card.
        options.forEach { option ->
            OptionCard(
                text = option.title,
                sub = option.sub,
                selected = option.id == selected,
                onClick = { onSelect(option.id) },
                icon = option.icon,
                modifier = Modifier.testTag("role-${option.id}"),
            )
        }
    }
}

/**
 * The permissions of an invite or of a member being edited: one switch per row; a locked row
 * shows its lock caption instead of taking taps.
 */
@Composable
fun HouseholdPermsScreen(
    title: String,
    rows: List<PermRowUi>,
    familyUnlimitedBooking: Boolean,
    inviting: Boolean,
    editing: Boolean,
    onToggle: (String) -> Unit,
    onBack: () -> Unit,
    onContinue: () -> Unit,
    note: String? = null,
) {
    // editing picks the button label (Save or Continue), while inviting separately picks the test
    // tag; both flags come from the caller.
    HouseholdStep(
        title = title,
        onBack = onBack,
        actions = {
            PrimaryButton(
                stringResource(if (editing) R.string.common_save else R.string.eq_continue),
                onContinue,
                modifier = Modifier.testTag(if (inviting) "perms-continue" else "perms-save"),
            )
        },
    ) {
        // The family banner only informs; it does not change which rows show or whether they are
        // locked.
        if (familyUnlimitedBooking) Banner(stringResource(R.string.hh_family_unlimited), BannerKind.Info)
        TikramCard(gap = 4.dp) {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // Every row shares one onToggle, which receives the row id; the caller must flip
                // that row and pass new rows back for the switch to move.
                rows.forEach { row -> PermRow(row, onToggle) }
            }
        }
        // The note only appears while editing, so during an invite it is ignored even when given.
        if (editing && note != null) BodyText(note, muted = true)
    }
}

/**
 * The row-level toggleable carries the tap and the Switch role, making the whole row one target;
 * it is disabled for a locked row, so onToggle never fires for one.
 */
@Composable
private fun PermRow(row: PermRowUi, onToggle: (String) -> Unit) {
    val c = LocalTikramColors.current
    Row(
        Modifier
            .fillMaxWidth()
            .toggleable(row.on, enabled = !row.locked, role = Role.Switch) { onToggle(row.id) }
            .padding(vertical = 8.dp)
            .testTag("perm-${row.id}"),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The text column takes all width left over, keeping the switch at the end.
        Column(Modifier.weight(1f)) {
            TikramText(row.label, TikramType.titleMedium, color = c.ink)
            row.sub?.let { TikramText(it, TikramType.bodySmall, color = c.ink2) }
            // A locked row with a null lock caption shows no extra line.
            if (row.locked) row.lock?.let { TikramText(it, TikramType.bodySmall, color = c.ink2) }
        }
        // The whole row toggles; the switch only shows the state.
        Switch(checked = row.on, onCheckedChange = null, enabled = !row.locked)
    }
}

/**
 * The invite's last step: what the person will and won't be able to do, the optional phone
 * and the invite language, then the link once it is made and the ways to send it.
 */
@Composable
fun HouseholdInviteScreen(
    title: String,
    capabilityLines: List<String>,
    limitedCapabilityLines: List<String>,
    currentLanguageName: String,
    languageCodes: List<Pair<String, String>>,
    selectedLanguage: String,
    languageMenuOpen: Boolean,
    onLanguage: (String) -> Unit,
    onDismissLanguage: () -> Unit,
    contact: String,
    onContact: (String) -> Unit,
    linkReady: Boolean,
    inviteProblem: String?,
    sending: Boolean,
    onBack: () -> Unit,
    onChooseLanguage: () -> Unit,
    onSend: () -> Unit,
    onShare: () -> Unit,
    onShareSms: () -> Unit,
    onCopy: () -> Unit,
) {
    // The actions depend on linkReady: before the link exists there is a single create button, and
    // afterwards only the ways to send it.
    HouseholdStep(
        title = title,
        onBack = onBack,
        actions = {
            if (linkReady) {
                PrimaryButton(stringResource(R.string.hh_share_whatsapp), onShare, icon = IconName.share)
                // The SMS share is offered only when a phone number has been entered; blank or
                // whitespace-only contact hides it.
                if (contact.isNotBlank()) TonalButton(stringResource(R.string.hh_share_sms), onShareSms, icon = IconName.chat)
                GhostButton(stringResource(R.string.hh_copy_link), onCopy)
            } else {
                // While sending is true, the create button is disabled and shows its loading
                // state.
                PrimaryButton(
                    stringResource(R.string.hh_create_link),
                    onSend,
                    enabled = !sending,
                    loading = sending,
                    modifier = Modifier.testTag("invite-create-link"),
                )
            }
        },
    ) {
        if (capabilityLines.isNotEmpty()) LinesCard(stringResource(R.string.hh_invite_can), capabilityLines)
        if (limitedCapabilityLines.isNotEmpty()) LinesCard(stringResource(R.string.hh_invite_cannot), limitedCapabilityLines)
        // The phone field and the language row are both disabled while sending, so neither can
        // change during the request.
        Field(
            label = stringResource(R.string.hh_invite_phone),
            value = contact,
            onValueChange = onContact,
            keyboardType = KeyboardType.Phone,
            enabled = !sending,
        )
        // The Box holds the DropdownMenu next to the language row, so the menu opens at that row.
        Box {
            KvRow(
                label = stringResource(R.string.hh_invite_language),
                value = currentLanguageName,
                modifier = Modifier.clickable(enabled = !sending, role = Role.Button, onClick = onChooseLanguage),
            )
            // The menu shows only while the caller's languageMenuOpen is true; picks and
            // dismissals are reported back rather than closing it here.
            DropdownMenu(expanded = languageMenuOpen, onDismissRequest = onDismissLanguage) {
                // Each pair is a language code and its display name; the current language stays in
                // the list but is disabled.
                languageCodes.forEach { (code, name) ->
                    DropdownMenuItem(
                        text = { TikramText(name, TikramType.bodyLarge, fontWeight = null) },
                        onClick = { onLanguage(code) },
                        enabled = code != selectedLanguage,
                    )
                }
            }
        }
        // The invite error shows under the form and does not block the buttons.
        if (inviteProblem != null) Banner(inviteProblem, BannerKind.Error)
    }
}

@Composable
private fun LinesCard(title: String, lines: List<String>) {
    // Callers check isNotEmpty before calling, because an empty list would still draw the title
    // and an empty card.
    SectionTitle(title)
    TikramCard(gap = 6.dp) {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            lines.forEach { BodyText("• $it") }
        }
    }
}

/**
 * The invitee's landing for a join code: who invited them to which home, what they could do
 * there, and join or not now. Until the invite loads only the language choice and retry show.
 */
@Composable
fun HouseholdJoinScreen(
    roleName: String?,
    languages: List<Pair<String, String>>,
    language: String,
    onSelectLanguage: (String) -> Unit,
    household: String?,
    observes: List<String>,
    managedByStaff: List<String>,
    code: String,
    reportApprovalNotice: Boolean,
    busy: Boolean,
    onRetry: () -> Unit,
    onBack: () -> Unit,
    inviterName: String?,
    homeLabel: String?,
    notice: String?,
    onAccept: (() -> Unit)?,
    onDecline: (() -> Unit)?,
) {
    // Accept and decline appear only when their callbacks are non-null, so passing null hides
    // them.
    HouseholdStep(
        title = stringResource(R.string.hh_join_title),
        onBack = onBack,
        actions = {
            if (onAccept != null) {
                // busy disables both buttons, and accept shows its loading state.
                PrimaryButton(stringResource(R.string.hh_join_accept), onAccept, enabled = !busy, loading = busy, modifier = Modifier.testTag("join-accept"))
            }
            if (onDecline != null) GhostButton(stringResource(R.string.hh_join_decline), onDecline, enabled = !busy)
        },
    ) {
        // The heading prefers a non-blank homeLabel over household. For example, homeLabel "  "
        // and household "H1" give "H1"; both null show no heading.
        val place = homeLabel?.takeIf(String::isNotBlank) ?: household
        if (place != null) {
            // With a non-blank inviterName, the hh_join_from string combines the inviter and the
            // place; otherwise only the place shows.
            TikramText(
                if (inviterName.isNullOrBlank()) place else stringResource(R.string.hh_join_from, inviterName, place),
                TikramType.titleLarge,
            )
        }
        if (roleName != null) BodyText(stringResource(R.string.hh_join_as, roleName), muted = true)
        if (observes.isNotEmpty()) LinesCard(stringResource(R.string.hh_invite_can), observes)
        if (managedByStaff.isNotEmpty()) LinesCard(stringResource(R.string.hh_invite_cannot), managedByStaff)
        if (reportApprovalNotice) Banner(stringResource(R.string.hh_report_held), BannerKind.Info)
        // The join code shows as a value with an empty label.
        if (code.isNotBlank()) KvRow(label = "", value = code)
        if (notice != null) {
            // Retry is offered inside the error banner only when onAccept is null; once accepting
            // is possible, the notice shows without retry.
            Banner(notice, BannerKind.Error, action = if (onAccept == null) {
                { GhostButton(stringResource(R.string.mf_retry), onRetry, enabled = !busy) }
            } else null)
        }
        // The invitee may read the invite in another language.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The language buttons show in every state; the current one is disabled rather than
            // hidden.
            languages.forEach { (code, name) ->
                GhostButton(name, { onSelectLanguage(code) }, enabled = code != language, compact = true)
            }
        }
    }
}

/** The shared frame of the household steps: app bar, scrolling body, actions at the bottom. */
@Composable
private fun HouseholdStep(
    title: String,
    onBack: () -> Unit,
    actions: @Composable () -> Unit,
    content: @Composable () -> Unit,
) {
    // The frame adds the status-bar inset at the top and 16dp side padding, then calls the actions
    // and content slots as given.
    TikramScreen {
        ScreenContent(
            topInset = statusBarInset(),
            horizontalPadding = 16.dp,
            topBar = { TikramAppBar(title = title, onBack = onBack) },
            actions = { actions() },
        ) { content() }
    }
}
