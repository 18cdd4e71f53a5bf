/*
 * Draws the household screen for one home from data the caller passes in. Loading, errors,
 * permissions and the pending removal all arrive as parameters, and every action goes back through
 * callbacks. The screen resolves the selected home from homes: with no match it lists the homes to
 * pick from; otherwise it shows MembersBlock, InvitesBlock and, for admins, the invite button.
 * Both blocks turn models into display lines through personOf and personOfInvitation and draw each
 * entry through PersonRow. The remove confirmation shows whenever toRemove is non-null, so the
 * caller opens and closes it by changing toRemove.
 */
package om.tikram.app.feature.roles

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import om.tikram.app.R
import om.tikram.app.data.model.Home
import om.tikram.app.data.model.HouseholdInvitation
import om.tikram.app.data.model.HouseholdMember
import om.tikram.app.design.Banner
import om.tikram.app.design.BannerKind
import om.tikram.app.design.GhostButton
import om.tikram.app.design.IconName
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
import om.tikram.app.design.bidiIsolate
import om.tikram.app.design.ink
import om.tikram.app.design.ink2
import om.tikram.app.design.statusBarInset
import om.tikram.app.flow.personOf
import om.tikram.app.flow.personOfInvitation
import om.tikram.app.flow.roleRes

/**
 * The people of one home: its members, the invitations still waiting, and the owner's expired
 * legacy invites. With no [selectedHomeId] it asks which home to open. Edit and remove are offered
 * only for the ids the route allows; [toRemove] raises the remove confirmation.
 */
@Composable
fun HomeMembersScreen(
    homes: List<Home>,
    selectedHomeId: String?,
    members: List<HouseholdMember>?,
    invitations: List<HouseholdInvitation>,
    legacyExpired: List<HouseholdInvitation>,
    membersLoading: Boolean,
    membersError: String?,
    viewerAdmin: Boolean,
    currentUserId: String?,
    editableMemberIds: Set<String>,
    removableMemberIds: Set<String>,
    toRemove: HouseholdMember?,
    busy: Boolean,
    tabs: List<RoleTab>,
    onBack: () -> Unit,
    onTab: (Int) -> Unit,
    onHome: (String) -> Unit,
    onRetry: () -> Unit,
    onStartInvite: () -> Unit = {},
    onEdit: (HouseholdMember) -> Unit = {},
    onAskRemove: (HouseholdMember) -> Unit = {},
    onConfirmRemove: () -> Unit = {},
    onDismissRemove: () -> Unit = {},
    onInvite: (HouseholdInvitation) -> Unit = {},
    onRenewLegacy: (HouseholdInvitation) -> Unit = {},
    onCancelInvite: (HouseholdInvitation) -> Unit = {},
    cancelableInvitationIds: Set<String> = emptySet(),
    invitationsError: String? = null,
) {
    // A null selectedHomeId or one matching no home gives a null home, which shows the home
    // picker.
    val home = homes.firstOrNull { it.id == selectedHomeId }
    TikramScreen {
        Column(Modifier.fillMaxSize()) {
            ScreenContent(
                topInset = statusBarInset(),
                horizontalPadding = 16.dp,
                modifier = Modifier.weight(1f),
                topBar = { TikramAppBar(title = stringResource(R.string.hh_title), onBack = onBack) },
            ) {
                // The members error banner sits above both branches, so it shows on the picker as
                // well.
                if (membersError != null) {
                    Banner(membersError, BannerKind.Error, action = { GhostButton(stringResource(R.string.mf_retry), onRetry) })
                }
                if (home == null) {
                    // Which home's people to open.
                    SectionTitle(stringResource(R.string.hh_choose_home))
                    // A null or blank label falls back to the default home name. The sub line
                    // joins the non-blank area and wilayat with " · ": area "North" with a null
                    // wilayat gives "North", and with neither present there is no sub line.
                    homes.forEach { h ->
                        OptionCard(
                            text = h.label?.takeIf(String::isNotBlank) ?: stringResource(R.string.hh_home_fallback),
                            sub = listOfNotNull(h.area, h.wilayat).filter(String::isNotBlank).joinToString(" · ").ifBlank { null },
                            selected = false,
                            onClick = { onHome(h.id) },
                            icon = IconName.house,
                            modifier = Modifier.testTag("home-${h.id}"),
                        )
                    }
                } else {
                    // The heading with the home's name and the change button appears only when
                    // there is more than one home.
                    if (homes.size > 1) {
                        // Another home's people are one tap away.
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            TikramText(
                                bidiIsolate(home.label?.takeIf(String::isNotBlank) ?: stringResource(R.string.hh_home_fallback)),
                                TikramType.titleLarge,
                                Modifier.weight(1f),
                            )
                            // take(1) offers just the first other home in list order: with two
                            // homes the button switches between them; with three it always goes to
                            // the first non-current one.
                            homes.filter { it.id != home.id }.take(1).forEach { other ->
                                GhostButton(stringResource(R.string.hh_change), { onHome(other.id) })
                            }
                        }
                    }
                    // members is passed on as it is, null included, and MembersBlock tells loading
                    // apart from empty.
                    MembersBlock(
                        members, membersLoading, currentUserId, editableMemberIds, removableMemberIds,
                        busy, onEdit, onAskRemove,
                    )
                    // The invitations error banner sits between the members card and the pending
                    // invitations.
                    if (invitationsError != null) Banner(invitationsError, BannerKind.Error)
                    InvitesBlock(invitations, legacyExpired, cancelableInvitationIds, busy, onInvite, onRenewLegacy, onCancelInvite)
                    // Only admins see the invite button, and it is disabled while busy.
                    if (viewerAdmin) {
                        PrimaryButton(
                            stringResource(R.string.hh_invite),
                            onStartInvite,
                            enabled = !busy,
                            modifier = Modifier.testTag("household-invite"),
                        )
                    }
                }
            }
            // The nav bar is drawn only when tabs are given, with CUSTOMER_BAYTI_TAB passed as the
            // selected index.
            if (tabs.isNotEmpty()) RoleNavBar(tabs, CUSTOMER_BAYTI_TAB, onTab)
        }
        // The title uses the member's name, or its role string when the name is null.
        if (toRemove != null) {
            AlertDialog(
                onDismissRequest = onDismissRemove,
                title = {
                    TikramText(
                        stringResource(R.string.hh_remove_title, toRemove.name ?: stringResource(roleLineOf(toRemove))),
                        TikramType.titleLarge,
                    )
                },
                text = ComposableSingletonsHomeMembersScreen.lambda3,
                confirmButton = {
                    TextButton(onClick = onConfirmRemove, enabled = !busy) {
                        // Confirm is disabled while busy; the tap only calls onConfirmRemove, so
                        // the caller must clear toRemove to close the dialog.
                        TikramText(stringResource(R.string.hh_remove), type = TikramType.labelLarge, color = LocalTikramColors.current.ember)
                    }
                },
                dismissButton = { TextButton(onClick = onDismissRemove, content = ComposableSingletonsHomeMembersScreen.lambda2) },
            )
        }
    }
}

/** The Bayti tab of the customer nav, where the household lives. */
private const val CUSTOMER_BAYTI_TAB = 2

/**
 * Lists the members in one card. A null list while loading takes the first branch; a null list
 * when not loading, or an empty list, takes the second. A member for whom personOf returns null is
 * skipped without a row. Edit and remove buttons appear only when the member's id is non-null and
 * present in the matching set, and both are disabled while busy.
 */
@Composable
private fun MembersBlock(
    members: List<HouseholdMember>?,
    loading: Boolean,
    currentUserId: String?,
    editable: Set<String>,
    removable: Set<String>,
    busy: Boolean,
    onEdit: (HouseholdMember) -> Unit,
    onAskRemove: (HouseholdMember) -> Unit,
) {
    TikramCard(gap = 12.dp) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            when {
                members == null && loading -> ComposableSingletonsHomeMembersScreen.lambda4(this)
                members.isNullOrEmpty() -> ComposableSingletonsHomeMembersScreen.lambda1(this)
                else -> members.forEach { member ->
                    val person = personOf(member, currentUserId) ?: return@forEach
                    PersonRow(person.letter, person.name, person.roleLine, person.canLine) {
                        val id = member.id
                        if (id != null && id in editable) GhostButton(stringResource(R.string.hh_sum_edit), { onEdit(member) }, enabled = !busy, compact = true)
                        if (id != null && id in removable) GhostButton(stringResource(R.string.hh_remove), { onAskRemove(member) }, enabled = !busy, compact = true)
                    }
                }
            }
        }
    }
}

/**
 * Lists the waiting invitations and the expired legacy invites under one heading. Each waiting
 * invitation gets share-again and, when allowed, cancel; each legacy one gets only renew. The
 * whole block, heading included, is skipped when both lists end up empty.
 */
@Composable
private fun InvitesBlock(
    invitations: List<HouseholdInvitation>,
    legacyExpired: List<HouseholdInvitation>,
    cancelable: Set<String>,
    busy: Boolean,
    onInvite: (HouseholdInvitation) -> Unit,
    onRenewLegacy: (HouseholdInvitation) -> Unit,
    onCancelInvite: (HouseholdInvitation) -> Unit,
) {
    // Pairs each invitation with its display person; when personOfInvitation returns null, that
    // invitation is dropped from the list.
    val waiting = invitations.mapNotNull { invitation -> personOfInvitation(invitation)?.let { invitation to it } }
    // This check runs before the section title, so with nothing to show there is no empty heading
    // or card.
    if (waiting.isEmpty() && legacyExpired.isEmpty()) return
    SectionTitle(stringResource(R.string.hh_pending))
    TikramCard(gap = 12.dp) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            waiting.forEach { (invitation, person) ->
                PersonRow(person.letter, person.name, person.roleLine, person.canLine) {
                    GhostButton(stringResource(R.string.hh_share_again), { onInvite(invitation) }, enabled = !busy, compact = true)
                    // Cancelling is matched on the invitation's code, not an id, so an invitation
                    // without a code never shows the cancel button.
                    if (invitation.code != null && invitation.code in cancelable) {
                        GhostButton(stringResource(R.string.hh_cancel_invite), { onCancelInvite(invitation) }, enabled = !busy, compact = true)
                    }
                }
            }
            // Legacy rows have no person: the role string serves as the name, its first character
            // as the letter, and the expired label as the second line.
            legacyExpired.forEach { invitation ->
                val role = stringResource(roleRes(invitation.role, invitation.staffKind))
                PersonRow(role.take(1), role, stringResource(R.string.hh_expired), null) {
                    GhostButton(stringResource(R.string.hh_renew), { onRenewLegacy(invitation) }, enabled = !busy, compact = true)
                }
            }
        }
    }
}

/**
 * Draws one person line: a 40dp circle holding the letter, a column of name, line and optional
 * canLine, and the caller's action buttons stacked at the end.
 */
@Composable
private fun PersonRow(letter: String, name: String, line: String, canLine: String?, actions: @Composable () -> Unit) {
    val c = LocalTikramColors.current
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(40.dp).background(c.primaryContainer, CircleShape), contentAlignment = Alignment.Center) {
            TikramText(letter, TikramType.titleMedium, color = c.onPrimaryContainer)
        }
        Column(Modifier.weight(1f)) {
            TikramText(name, TikramType.titleMedium, color = c.ink, fontWeight = FontWeight.SemiBold)
            TikramText(line, TikramType.bodyMedium, color = c.ink2)
            if (canLine != null) TikramText(canLine, TikramType.bodySmall, color = c.ink2)
        }
        // Row measures children without weight first, so this column takes 35% of the row's width
        // and the weighted text column gets what remains.
        Column(horizontalAlignment = Alignment.End, modifier = Modifier.fillMaxWidth(0.35f)) { actions() }
    }
}

/**
 * Maps a member's role and staffKind to a string resource through roleRes; the remove dialog uses
 * it when the member has no name.
 */
private fun roleLineOf(member: HouseholdMember): Int = roleRes(member.role, member.staffKind)
