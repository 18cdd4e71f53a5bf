package om.tikram.app.flow

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import om.tikram.app.R
import om.tikram.app.data.model.Home
import om.tikram.app.data.model.HouseholdMember
import om.tikram.app.data.repo.Remote
import om.tikram.app.design.AppLanguage
import om.tikram.app.design.bidiIsolate
import om.tikram.app.feature.roles.HomeMembersScreen
import om.tikram.app.feature.roles.HouseholdInviteScreen
import om.tikram.app.feature.roles.HouseholdPermsScreen
import om.tikram.app.feature.roles.HouseholdRoleScreen
import om.tikram.app.feature.roles.PermRowUi
import om.tikram.app.navigation.RoleNav

// Members and invitations of one home, then the screen for the current step
// (member list, role choice, permissions or invite link).
@Composable
private fun HomeMembersHomePane(
    model: FlowModel,
    nav: RoleNav,
    householdId: String,
    home: Home,
    homes: List<Home>,
    currentUserId: String?,
    scope: HomeMembersRequestScope,
    isCurrentScope: () -> Boolean,
    onSelectHome: (String) -> Unit,
) {
    val invitationCapabilities = householdInvitationCapabilities("rest")
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    var revision by remember { mutableIntStateOf(0) }
    var retryToken by remember { mutableIntStateOf(0) }
    // Both loads are keyed on the sum of revision and retryToken, so bumping either one, or a
    // change of scope or reloadTick, starts a fresh load.
    val membersState by rememberLoad(
        scope, model.reloadTick, revision + retryToken,
    ) {
        // The request runs under the pane's scope together with isCurrentScope, which ties the
        // result to the scope that asked for it.
        model.backend.ask.withHomeMembersRequest(scope, isCurrentScope) {
            model.loadMembers(home)
        }
    }
    val invitationsState by rememberLoad(
        scope, model.reloadTick, revision + retryToken,
    ) {
        // Pending invitations are fetched only when the backend can list them and the viewer may
        // administer members. Otherwise the list is empty, not failed.
        if (invitationCapabilities.listPending && canAdminHomeMembers(home.myRole)) {
            model.backend.ask.withHomeMembersRequest(scope, isCurrentScope) {
                model.loadInvites(householdId)
            }
        } else emptyList()
    }
    // This stays null until members are Ready. Rows for other homes are dropped even if the
    // backend returns them.
    val members = membersState.valueOrNull
        ?.filter { it.homeId == home.id }
    // A loading or failed invitation list counts as no pending invites here. Its error is reported
    // separately through invitationsError.
    val pending = (invitationsState as? Remote.Ready)?.valueOrNull.orEmpty()
    val viewerRole = home.myRole
    // Expired invites with no homeId are shown only to owners. Every other role gets an empty
    // list.
    val legacyExpired = if (viewerRole == "owner") {
        pending.filter { it.homeId == null && it.status == "expired" }
    } else emptyList()
    val viewerRights = home.myRights
    // The rights record counts as complete only when all six flags are non-null. A single null
    // flag denies management to a non-owner admin.
    val completeViewerRights = viewerRights != null &&
        viewerRights.canBook != null && viewerRights.bookNeedsApproval != null && viewerRights.canApprove != null &&
        viewerRights.canPay != null && viewerRights.seesPrices != null && viewerRights.opensDoor != null
    // Owners always manage; other admins only with a complete rights record.
    val authoritativeManagePolicy = canAdminHomeMembers(viewerRole) && (
        viewerRole == "owner" || completeViewerRights
    )
    // The list screen shows only invites the viewer is allowed to grant, and onInvite checks
    // membership in this filtered list.
    val scopedPending = pending.filter { invitationGrantAllowed(it) }
    var sub by rememberSaveable { mutableStateOf("list") }
    var roleName by rememberSaveable { mutableStateOf<String?>(null) }
    var perms by remember { mutableStateOf<List<PermChoice>>(emptyList()) }
    var editingId by rememberSaveable { mutableStateOf<String?>(null) }
    var receivedContact by rememberSaveable { mutableStateOf("") }
    var inviteLanguage by rememberSaveable { mutableStateOf(nav.language) }
    var languageMenuOpen by remember { mutableStateOf(false) }
    var sent by remember { mutableStateOf<HeldInvite?>(null) }
    var exchangeStamp by remember { mutableStateOf<InviteStamp?>(null) }
    var inviteProblem by remember { mutableIntStateOf(0) }
    var inviteProblemStamp by remember { mutableStateOf<InviteStamp?>(null) }
    var sending by remember { mutableStateOf(false) }
    var toRemove by remember { mutableStateOf<HouseholdMember?>(null) }
    // A saved name that no longer matches a JoinRole gives a null role, and titles then show an
    // empty role part.
    val role = roleName?.let {
        runCatching { JoinRole.valueOf(it) }.getOrNull()
    }
    // This is null when no member matches or the id matches more than one member.
    val editingMember = members?.singleOrNull { it.id == editingId && it.homeId == home.id }
    // Ids are collected only while members are Ready. Members with a null or blank id are never
    // editable.
    val editableMemberIds = members.orEmpty()
        .filter {
            membersState is Remote.Ready && canEditMember(
                authoritativeManagePolicy, home, currentUserId,
                viewerRole, viewerRights, it,
            )
        }
        .mapNotNull { it.id?.takeIf { id: String -> id.isNotBlank() } }
        .toSet()
    val removableMemberIds = members.orEmpty()
        .filter {
            membersState is Remote.Ready && canRemoveMember(
                authoritativeManagePolicy, home, currentUserId,
                viewerRole, viewerRights, it,
            )
        }
        .mapNotNull { it.id?.takeIf { id: String -> id.isNotBlank() } }
        .toSet()
    // Any sub value other than the three named steps falls through to the member list.
    when (sub) {
        "invite" -> HouseholdInviteScreen(
            title = bidiIsolate(home.label?.takeIf(String::isNotBlank) ?: stringResource(R.string.hh_home_fallback)) +
                " · " + bidiIsolate(role?.let { stringResource(roleTitle(it)) }.orEmpty()),
            capabilityLines = capabilityLines(perms, invite = true),
            limitedCapabilityLines = capabilityLines(perms, invite = false),
            currentLanguageName = stringResource(AppLanguage.nativeName(inviteLanguage)),
            languageCodes = AppLanguage.codes.map { it to stringResource(AppLanguage.nativeName(it)) },
            selectedLanguage = inviteLanguage,
            languageMenuOpen = languageMenuOpen,
            onLanguage = { inviteLanguage = it; languageMenuOpen = false; sent = null },
            onDismissLanguage = { languageMenuOpen = false },
            contact = receivedContact,
            onContact = { receivedContact = it; sent = null },
            linkReady = heldShareText(
                sent?.takeIf { invitationGrantAllowed(it.invitation) },
                currentStamp(),
            ) != null,
            inviteProblem = inviteProblem.takeIf {
                // An error is shown only while its stamp equals the current one, so a problem left
                // by an earlier exchange stays hidden.
                it != 0 && inviteProblemStamp == currentStamp()
            }?.let { stringResource(it) },
            sending = exchangeStamp != null && exchangeStamp == currentStamp(),
            onBack = { sub = "perms" },
            onChooseLanguage = { languageMenuOpen = true },
            onSend = { createLink() },
            onShare = {
                if (isCurrentScope()) {
                    // The scope, the grant permission and the stamp are checked again at tap time,
                    // so a stale or no-longer-allowed link is not shared. The same applies to SMS
                    // and copy.
                    heldShareText(sent?.takeIf { invitationGrantAllowed(it.invitation) }, currentStamp())
                        ?.let { shareInvite(context, model, it) }
                }
            },
            onShareSms = {
                if (isCurrentScope()) {
                    heldShareText(sent?.takeIf { invitationGrantAllowed(it.invitation) }, currentStamp())
                        ?.let { smsInvite(context, model, it) }
                }
            },
            onCopy = {
                if (isCurrentScope()) {
                    heldShareText(sent?.takeIf { invitationGrantAllowed(it.invitation) }, currentStamp())
                        ?.let { copyInvite(context, model, it) }
                }
            },
        )
        "role" -> HouseholdRoleScreen(
            options = roleOptions(),
            selected = roleName,
            onSelect = {
                roleName = it
                perms = emptyList()
                sent = null
                inviteProblem = 0
                inviteProblemStamp = null
            },
            onBack = {
                clearInviteFlow()
                sub = "list"
            },
            onContinue = {
                roleName?.let { name ->
                    runCatching { JoinRole.valueOf(name) }.getOrNull()
                }?.let {
                    // Starting choices are narrowed to what the viewer's own role and rights
                    // allow. An unknown role name leaves the step unchanged.
                    perms = scopedHomeChoices(
                        it, permissionChoices(it), viewerRole, viewerRights,
                    )
                    sub = "perms"
                }
            },
        )
        "perms" -> HouseholdPermsScreen(
            title = bidiIsolate(home.label?.takeIf(String::isNotBlank) ?: stringResource(R.string.hh_home_fallback)) +
                " · " + bidiIsolate(stringResource(R.string.hh_perms_title, role?.let { stringResource(roleTitle(it)) }.orEmpty())),
            rows = perms.map {
                PermRowUi(
                    name = it.perm.name,
                    title = stringResource(permTitle(it.perm)),
                    sub = permSub(it.perm)?.let { res -> stringResource(res) },
                    on = it.on,
                    locked = it.locked,
                    lockKey = lockCaption(it.lock)?.let { res -> stringResource(res) },
                )
            },
            familyUnlimitedBooking = role == JoinRole.Family,
            inviting = editingId == null,
            editing = editingId != null,
            onToggle = { id ->
                perms = perms.map {
                    // Locked rows never flip. Any toggle drops the held link, because it was made
                    // for the old permission set.
                    if (it.perm.name == id && !it.locked) it.copy(on = !it.on) else it
                }
                sent = null
            },
            onBack = {
                if (editingId != null) {
                    // When editing, back returns straight to the list and discards the edit
                    // instead of going to role choice.
                    sub = "list"
                    clearInviteFlow()
                } else sub = "role"
            },
            onContinue = {
                if (editingId != null) {
                    // In edit mode continue saves the member's permissions. When inviting it moves
                    // on to the link step.
                    saveEdit()
                } else {
                    sub = "invite"
                }
            },
            note = stringResource(R.string.hh_home_edit_note),
        )
        else -> HomeMembersScreen(
            homes = homes, selectedHomeId = home.id,
            members = members, invitations = scopedPending,
            legacyExpired = legacyExpired,
            membersLoading = membersState is Remote.Loading,
            membersError = (membersState as? Remote.Failed)?.let {
                stringResource(R.string.hh_send_failed)
            },
            viewerAdmin = authoritativeManagePolicy,
            currentUserId = currentUserId,
            editableMemberIds = editableMemberIds,
            removableMemberIds = removableMemberIds,
            toRemove = toRemove,
            busy = sending,
            tabs = customerTabs(), onBack = nav.back,
            onTab = { onCustomerTab(model, nav, it) },
            onHome = { id -> if (id != home.id) onSelectHome(id) },
            onRetry = { model.retry(); retryToken++ },
            onStartInvite = {
                if (isCurrentScope() && authoritativeManagePolicy) {
                    // Earlier invite state is cleared first so it does not carry into a new
                    // invite.
                    clearInviteFlow()
                    sub = "role"
                }
            },
            onEdit = { member ->
                val memberRole = JoinRole.fromMember(member)
                if (isCurrentScope() && memberRole != null &&
                    canEditMember(
                        authoritativeManagePolicy, home, currentUserId,
                        viewerRole, viewerRights, member,
                    )
                ) {
                    // Permission is checked again at tap time. A member whose role cannot be
                    // mapped is not opened for editing.
                    editingId = member.id
                    roleName = memberRole.name
                    perms = scopedHomeChoices(
                        memberRole,
                        householdPermissionChoices(member.capabilities),
                        viewerRole, viewerRights,
                    )
                    sent = null
                    sub = "perms"
                }
            },
            onAskRemove = {
                if (isCurrentScope() &&
                    canRemoveMember(
                        authoritativeManagePolicy, home, currentUserId,
                        viewerRole, viewerRights, it,
                    )
                ) toRemove = it
            },
            onConfirmRemove = {
                val member = toRemove
                if (member != null) {
                    remove(member)
                }
            },
            onDismissRemove = { toRemove = null },
            onInvite = {
                if (isCurrentScope() && !sending && it in scopedPending && invitationGrantAllowed(it)) {
                    // The invite must still be in the visible filtered list and grantable, and no
                    // send may be in flight.
                    sharePendingInvite(context, model, it)
                }
            },
            onRenewLegacy = ::reissueExpiredLegacy,
            onCancelInvite = ::cancelPending,
            cancelableInvitationIds = if (invitationCapabilities.cancelPending) {
                // Invites can be cancelled only when the backend supports it. Otherwise no row is
                // offered for cancellation.
                cancellableHomeInvitationCodes(
                    viewerRole, viewerRights,
                    home.id, pending,
                )
            } else emptySet(),
            invitationsError = (invitationsState as? Remote.Failed)?.let { stringResource(R.string.mf_state_error_body) },
        )
    }
}
