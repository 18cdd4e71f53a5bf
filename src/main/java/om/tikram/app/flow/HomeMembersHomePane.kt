/*
 * Shows the member management pane for one home in a household. It loads that home's members and
 * pending invitations, then switches among a member list, a role picker, a permission editor and
 * an invite-link screen by a saved step string. Both loads are keyed on the request scope, the
 * model's reload tick and the sum of a local revision and retry counter, so bumping either counter
 * refetches both lists. Permission gating is computed each composition from the viewer's role and
 * rights. It then filters invitations, picks which member rows may be edited or removed, and is
 * checked again inside the actions before they run. State holders are handed to request helpers
 * that write them from coroutines, and saveEdit applies its reply only while isCurrentScope()
 * still returns true.
 */
package om.tikram.app.flow

import android.content.Context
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
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import om.tikram.app.R
import om.tikram.app.data.api.TikramApiException
import om.tikram.app.data.model.Home
import om.tikram.app.data.model.HomeMemberPatch
import om.tikram.app.data.model.HomeRights
import om.tikram.app.data.model.HouseholdInvitation
import om.tikram.app.data.model.HouseholdMember
import om.tikram.app.data.model.InviteBody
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
internal fun HomeMembersHomePane(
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
    // Gives two flags: whether pending invitations may be listed here and whether they may be
    // cancelled.
    val invitationCapabilities = householdInvitationCapabilities("rest")
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    // The pane's state is held in holders so the request helpers beside this file can write it;
    // the composable reads it through the delegates.
    val revisionState = remember { mutableIntStateOf(0) }
    var revision by revisionState
    var retryToken by remember { mutableIntStateOf(0) }
    // Both counters only rise in this file, so their sum rises with each bump. For example,
    // revision 2 plus retryToken 1 gives 3, and either increment gives 4, a new key for both
    // loads.
    val membersRemote = rememberLoad(
        scope, model.reloadTick, revision + retryToken,
    ) {
        // The fetch runs inside withHomeMembersRequest with the backend, request scope and
        // isCurrentScope, like the other requests in this file.
        withHomeMembersRequest(model.backend.ask, scope, isCurrentScope) {
            fetchHomeMembers(model, home)
        }
    }
    val membersState by membersRemote
    val invitationsRemote = rememberLoad(
        scope, model.reloadTick, revision + retryToken,
    ) {
        // Invitations are fetched only when listing is supported and the viewer's role can
        // administer members. Otherwise the load yields an empty list and the list screen shows
        // none.
        if (invitationCapabilities.listPending && canAdminHomeMembers(home.myRole)) {
            withHomeMembersRequest(model.backend.ask, scope, isCurrentScope) {
                fetchInvitations(model, householdId)
            }
        } else emptyList()
    }
    val invitationsState by invitationsRemote
    // Members stay null while the load has no value, and rows that belong to another home of the
    // household are dropped.
    val members = membersState.valueOrNull
        ?.filter { it.homeId == home.id }
    // Unlike members, invitations are used only from a Ready state, and any other state gives an
    // empty list.
    val pending = (invitationsState as? Remote.Ready)?.valueOrNull.orEmpty()
    val viewerRole = home.myRole
    // Only an owner sees expired invitations with no home id, which the list offers to renew.
    val legacyExpired = if (viewerRole == "owner") {
        pending.filter { it.homeId == null && it.status == "expired" }
    } else emptyList()
    val viewerRights = home.myRights
    // Rights count as complete only when all six flags are non-null. A record with any null flag
    // leaves a non-owner admin without manage power.
    val completeViewerRights = viewerRights != null &&
        viewerRights.canBook != null && viewerRights.bookNeedsApproval != null && viewerRights.canApprove != null &&
        viewerRights.canPay != null && viewerRights.seesPrices != null && viewerRights.opensDoor != null
    // Owners always manage; other admins only with a complete rights record.
    val authoritativeManagePolicy = canAdminHomeMembers(viewerRole) && (
        viewerRole == "owner" || completeViewerRights
    )
    // Binds the pane's current policy, role, rights and home, so callers pass only the invitation.
    fun invitationGrantAllowed(invitation: HouseholdInvitation) =
        invitationGrantAllowed(authoritativeManagePolicy, viewerRole, viewerRights, home, invitation)
    // Invitations the viewer may not grant are hidden from the list and refused by the re-share
    // handler.
    val scopedPending = pending.filter { invitationGrantAllowed(it) }
    // The step string survives recreation. "list" is the start value, and the when below sends any
    // other unknown value to the member list as well.
    val subState = rememberSaveable { mutableStateOf("list") }
    var sub by subState
    val roleNameState = rememberSaveable { mutableStateOf<String?>(null) }
    var roleName by roleNameState
    // Unlike the step and role name, the choices use plain remember and are filled only by the
    // role-continue and edit handlers.
    val permsState = remember { mutableStateOf<List<PermChoice>>(emptyList()) }
    var perms by permsState
    val editingIdState = rememberSaveable { mutableStateOf<String?>(null) }
    var editingId by editingIdState
    val receivedContactState = rememberSaveable { mutableStateOf("") }
    var receivedContact by receivedContactState
    val inviteLanguageState = rememberSaveable { mutableStateOf(nav.language) }
    var inviteLanguage by inviteLanguageState
    val languageMenuOpenState = remember { mutableStateOf(false) }
    var languageMenuOpen by languageMenuOpenState
    // The last created link. Changing language, contact, role or a toggle sets it back to null, so
    // an older link is not shared for new settings.
    val sentState = remember { mutableStateOf<HeldInvite?>(null) }
    var sent by sentState
    // Written by the link helpers; the invite screen shows sending only while it equals the
    // current stamp.
    val exchangeStampState = remember { mutableStateOf<InviteStamp?>(null) }
    val exchangeStamp by exchangeStampState
    // Holds a string resource id, with 0 meaning no problem, and is shown only while its stamp
    // equals the current stamp.
    val inviteProblemState = remember { mutableIntStateOf(0) }
    var inviteProblem by inviteProblemState
    val inviteProblemStampState = remember { mutableStateOf<InviteStamp?>(null) }
    var inviteProblemStamp by inviteProblemStampState
    val sendingState = remember { mutableStateOf(false) }
    val sending by sendingState
    val toRemoveState = remember { mutableStateOf<HouseholdMember?>(null) }
    var toRemove by toRemoveState
    // A saved name that no longer parses as a JoinRole gives null instead of throwing.
    val role = roleName?.let {
        runCatching { JoinRole.valueOf(it) }.getOrNull()
    }
    // singleOrNull yields null when zero or several rows match, and a null target makes saveEdit
    // refuse.
    val editingMember = members?.singleOrNull { it.id == editingId && it.homeId == home.id }
    // Editing needs a known join role and a single matching row; removing does not.
    fun canEditMember(
        manage: Boolean, home: Home, userId: String?, role: String?, rights: HomeRights?, member: HouseholdMember,
    ) = isSingleMatchRowAllowed(manage, home, userId, members, membersRemote, role, rights, member)

    fun canRemoveMember(
        manage: Boolean, home: Home, userId: String?, role: String?, rights: HomeRights?, member: HouseholdMember,
    ) = isManageableMember(manage, home, userId, membersRemote, role, rights, member)

    // Ids are collected only once the members load is Ready. Rows with a null or blank id are left
    // out and get no edit action.
    val editableMemberIds = members.orEmpty()
        .filter {
            membersState is Remote.Ready && canEditMember(
                authoritativeManagePolicy, home, currentUserId,
                viewerRole, viewerRights, it,
            )
        }
        .mapNotNull { it.id?.takeIf { id: String -> id.isNotBlank() } }
        .toSet()
    // Built like the editable set, but with the removal check.
    val removableMemberIds = members.orEmpty()
        .filter {
            membersState is Remote.Ready && canRemoveMember(
                authoritativeManagePolicy, home, currentUserId,
                viewerRole, viewerRights, it,
            )
        }
        .mapNotNull { it.id?.takeIf { id: String -> id.isNotBlank() } }
        .toSet()
    // The names the request helpers beside this file use for the pane's state.
    val canManage = authoritativeManagePolicy
    val coroutine = coroutineScope
    // busy and sending read the same holder as sendingState, so setting busy in saveEdit also
    // disables the list's actions.
    var busy by sendingState
    var step by subState
    var roleKey by roleNameState
    val choices by permsState
    val language by inviteLanguageState
    val membersRows = members

    // A snapshot of role, language, choices and contact. A held link, problem or in-flight request
    // applies only while its stamp equals this snapshot.
    fun currentStamp(): InviteStamp? = currentStamp(role, inviteLanguageState, permsState, receivedContactState)

    fun clearInviteFlow() = clearInviteFlow(
        roleNameState, permsState, editingIdState, receivedContactState, sentState,
        exchangeStampState, inviteProblemState, inviteProblemStampState, languageMenuOpenState,
    )

    fun safeNotice(model: FlowModel, resource: Int) = safeNotice(isCurrentScope, model, resource)

    fun refreshAuthority(status: Int) = refreshAuthority(isCurrentScope, model, revisionState, status)

    // The holders createLink may write are passed explicitly: sending, problem and its stamp,
    // exchange stamp, sent link and revision.
    fun createLink() = createLink(
        isCurrentScope, role, canManage, home, coroutine, sendingState, inviteLanguageState,
        permsState, receivedContactState, inviteProblemState, inviteProblemStampState, viewerRole,
        viewerRights, exchangeStampState, model, scope, householdId, sentState, revisionState,
    )

    // The member arrives from the confirm handler. The helper also receives toRemoveState and
    // revisionState among the holders it may write.
    fun remove(member: HouseholdMember) = removeHomeMember(
        isCurrentScope, membersRows, canManage, coroutine, sendingState, model, home, membersRemote,
        viewerRole, viewerRights, currentUserId, scope, toRemoveState, revisionState, member,
    )

    fun cancelPending(invitation: HouseholdInvitation) = cancelPending(
        isCurrentScope, invitationCapabilities, viewerRole, viewerRights, home, pending,
        pending, canManage, coroutine, sendingState, invitationsRemote, model, scope,
        householdId, revisionState, invitation,
    )

    // Renewing hands the helper the invite-flow holders and the step holder, so it can prefill the
    // flow and change the step.
    fun reissueExpiredLegacy(invitation: HouseholdInvitation) = reissueExpiredLegacy(
        isCurrentScope, viewerRole, legacyExpired, viewerRights, nav, model, receivedContactState,
        sentState, exchangeStampState, inviteProblemState, inviteProblemStampState, roleNameState,
        permsState, editingIdState, inviteLanguageState, subState, invitation,
    )

    // The held link goes out through WhatsApp, by SMS to the typed number, or to the clipboard.
    fun shareInvite(context: Context, model: FlowModel, text: String) {
        // When openWhatsApp returns false, the user gets a share-failed notice.
        if (!openWhatsApp(context, text)) safeNotice(model, R.string.hh_share_failed)
    }

    fun smsInvite(context: Context, model: FlowModel, text: String) {
        // The SMS goes to whatever contact text is typed on the invite screen.
        if (!openSms(context, receivedContact, text)) safeNotice(model, R.string.hh_share_failed)
    }

    fun copyInvite(context: Context, model: FlowModel, text: String) {
        copyLink(context, text)
        safeNotice(model, R.string.hh_copied)
    }

    // Re-shares an invitation already on the list.
    fun sharePendingInvite(context: Context, model: FlowModel, invitation: HouseholdInvitation) {
        // An invitation with no shareable text shows a no-link notice and opens nothing.
        val text = shareText(invitation) ?: return safeNotice(model, R.string.hh_no_link)
        shareInvite(context, model, text)
    }

    fun saveEdit() {
        // A tap while a request runs, or after the scope changed, does nothing.
        if (!isCurrentScope() || busy) return
        val target = editingMember
        val targetRole = target?.let { joinRoleOf(it.role, it.staffKind) }
        // Every condition is re-checked at save time, since the list or rights may have changed
        // after the edit began. The row must be loaded, active and in this home, not the owner,
        // not the viewer, and grantable by the viewer.
        if (membersState !is Remote.Ready ||
            target == null ||
            target.status != "active" ||
            targetRole == null ||
            !canManage ||
            target.homeId != home.id ||
            target.role == "owner" ||
            target.userId == currentUserId ||
            !targetGrantAllowed(viewerRole, viewerRights, home, currentUserId, target)
        ) {
            safeNotice(model, R.string.hh_perms_refused)
            return
        }
        // If roleName is null or no longer parses, the save ends without a notice.
        val selectedRole = role ?: return
        // The role cannot change during an edit. For example, a member whose stored role maps to
        // Family cannot be saved under any other chosen role.
        if (selectedRole != targetRole) {
            safeNotice(model, R.string.hh_perms_refused)
            return
        }
        // inviteBody turns the toggles into a full rights set, and only its flags are used here.
        val built = inviteBody(selectedRole, choices, AppLanguage.api(language))
        // Roles other than "member" keep their current approval, payment and price rights.
        val staffOnly = target.role != "member"
        // For example, for a target whose role is not "member", a toggled canPay is ignored and
        // the stored canPay is sent. canBook and opensDoor come from the toggles in every case.
        val patch = HomeMemberPatch(
            canBook = built.canBook,
            bookNeedsApproval = if (staffOnly) target.bookNeedsApproval else built.bookNeedsApproval,
            canApprove = if (staffOnly) target.canApprove else built.canApprove,
            canPay = if (staffOnly) target.canPay else built.canPay,
            seesPrices = if (staffOnly) target.seesPrices else built.seesPrices,
            opensDoor = built.opensDoor,
        )
        // Builds the rights the patch would leave, filling nulls with defaults: booking needs
        // approval and every other flag is off. allowedRights can then check that the viewer may
        // grant them.
        val requestedRights = InviteBody(
            role = target.role.orEmpty(),
            staffKind = target.staffKind,
            notifyLanguage = language,
            canBook = patch.canBook ?: false,
            bookNeedsApproval = patch.bookNeedsApproval ?: true,
            canApprove = patch.canApprove ?: false,
            canPay = patch.canPay ?: false,
            seesPrices = patch.seesPrices ?: false,
            opensDoor = patch.opensDoor ?: false,
        )
        if (!allowedRights(viewerRole, viewerRights, requestedRights)) {
            safeNotice(model, R.string.hh_perms_refused)
            return
        }
        // A member with no id cannot be patched, so the not-ready notice is shown.
        val id = target.id ?: run {
            safeNotice(model, R.string.hh_remove_not_ready)
            return
        }
        // Set before launch, so a second save is refused at once.
        busy = true
        coroutine.launch {
            try {
                if (!isCurrentScope()) return@launch
                val returned = withHomeMembersRequest(model.backend.ask, scope, isCurrentScope) {
                    patchHomeMember(model, home, id, patch)
                }
                // A scope change during the request discards the reply.
                if (!isCurrentScope()) return@launch
                if (!homeMemberEditReplyMatchesTarget(target, returned)) {
                    // The reply does not match the edited member: leave the flow
                    // and reload the members from the backend.
                    safeNotice(model, R.string.hh_perms_refused)
                    clearInviteFlow()
                    step = "list"
                    revision += 1
                    model.retry()
                    return@launch
                }
                // On success the edit ends and revision rises, which keys a fresh load of members
                // and invitations.
                editingId = null
                roleKey = null
                step = "list"
                revision += 1
            } catch (cancelled: CancellationException) {
                // Cancellation is rethrown so it is not caught by the generic handler below and
                // shown as a failure.
                throw cancelled
            } catch (problem: TikramApiException) {
                // The status goes to refreshAuthority with the revision holder before any notice
                // is shown.
                refreshAuthority(problem.status)
                if (isCurrentScope()) {
                    safeNotice(
                        model,
                        when (problem.status) {
                            // 422, 403 and 409 are shown as a rights refusal, and any other status
                            // as a send failure.
                            422, 403, 409 -> R.string.hh_perms_refused
                            else -> R.string.hh_send_failed
                        },
                    )
                }
            } catch (_: Exception) {
                safeNotice(model, R.string.hh_send_failed)
            } finally {
                // The flag is cleared only while the scope is still current.
                if (isCurrentScope()) busy = false
            }
        }
    }

    // Any step value other than the three named ones falls to the member list.
    when (sub) {
        "invite" -> HouseholdInviteScreen(
            title = bidiIsolate(home.label?.takeIf(String::isNotBlank) ?: stringResource(R.string.hh_home_fallback)) +
                " · " + bidiIsolate(role?.let { stringResource(roleTitle(it)) }.orEmpty()),
            capabilityLines = capabilityLines(perms, on = true),
            limitedCapabilityLines = capabilityLines(perms, on = false),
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
                // A problem recorded for other settings is hidden once role, language, choices or
                // contact change.
                it != 0 && inviteProblemStamp == currentStamp()
            }?.let { stringResource(it) },
            sending = exchangeStamp != null && exchangeStamp == currentStamp(),
            onBack = { sub = "perms" },
            onChooseLanguage = { languageMenuOpen = true },
            onSend = { createLink() },
            onShare = {
                if (isCurrentScope()) {
                    // Sharing re-checks that the held invitation is still grantable and matches
                    // the current stamp. If not, the tap does nothing.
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
                    // Choices start from the role's defaults, narrowed to what the viewer may
                    // grant.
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
                    id = it.perm.name,
                    label = stringResource(permTitle(it.perm)),
                    sub = permSub(it.perm)?.let { res -> stringResource(res) },
                    on = it.on,
                    locked = it.locked,
                    lock = lockCaption(it.lock)?.let { res -> stringResource(res) },
                )
            },
            familyUnlimitedBooking = role == JoinRole.Family,
            inviting = editingId == null,
            editing = editingId != null,
            onToggle = { id ->
                perms = perms.map {
                    // Locked rows ignore toggles, and any toggle drops the held link.
                    if (it.perm.name == id && !it.locked) it.copy(on = !it.on) else it
                }
                sent = null
            },
            onBack = {
                if (editingId != null) {
                    // While editing, back leaves the edit entirely; while inviting, it returns to
                    // the role step.
                    sub = "list"
                    clearInviteFlow()
                } else sub = "role"
            },
            onContinue = {
                if (editingId != null) {
                    // The same screen serves editing, which saves here, and inviting, which moves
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
                // Any failure shows the same generic message, not the error's own text.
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
                    // clearInviteFlow runs first, so a new invite never starts with an earlier
                    // role, choices or link.
                    clearInviteFlow()
                    sub = "role"
                }
            },
            onEdit = { member ->
                val memberRole = joinRoleOf(member.role, member.staffKind)
                if (isCurrentScope() && memberRole != null &&
                    canEditMember(
                        authoritativeManagePolicy, home, currentUserId,
                        viewerRole, viewerRights, member,
                    )
                ) {
                    // Editing prefills the role and choices from the member's stored rights,
                    // narrowed by what the viewer may grant, then opens the perms step directly.
                    editingId = member.id
                    roleName = memberRole.name
                    perms = scopedHomeChoices(
                        memberRole,
                        editableMemberChoices(memberRole, member),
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
                    // toRemove is read at confirm time, and a null value does nothing.
                    remove(member)
                }
            },
            onDismissRemove = { toRemove = null },
            onInvite = {
                if (isCurrentScope() && !sending && it in scopedPending && invitationGrantAllowed(it)) {
                    sharePendingInvite(context, model, it)
                }
            },
            onRenewLegacy = ::reissueExpiredLegacy,
            onCancelInvite = ::cancelPending,
            cancelableInvitationIds = if (invitationCapabilities.cancelPending) {
                // Only invitations in this set get a cancel action, and none get one when
                // cancelling is unsupported.
                cancellableHomeInvitationCodes(
                    viewerRole, viewerRights,
                    home.id, pending,
                )
            } else emptySet(),
            invitationsError = (invitationsState as? Remote.Failed)?.let { stringResource(R.string.mf_state_error_body) },
        )
    }
}
