/*
 * Handlers for the household members screen, each reading and writing Compose state holders passed
 * in by the caller and reporting refusals or failures through safeNotice with a string resource.
 * Reissuing a legacy invite and editing a member both load a role key and choices, pass the
 * choices through scopedHomeChoices, clear the held preview and switch the step to "perms", while
 * reset clears the per-invite state and returns to "role". The WhatsApp, copy and SMS handlers
 * build text from the held preview, which is dropped when its grant is no longer allowed, together
 * with a stamp of the current role, language, choices and phone. scopedHomeChoices bounds any
 * choice list by the viewer's role and rights.
 */
package om.tikram.app.flow

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import om.tikram.app.R
import om.tikram.app.data.model.Home
import om.tikram.app.data.model.HomeRights
import om.tikram.app.data.model.HouseholdInvitation
import om.tikram.app.data.model.HouseholdMember
import om.tikram.app.navigation.RoleNav

// A legacy (home-less) expired invite is reopened on the permissions step with its
// stored capability flags preselected, without changing the invitation itself.
internal fun reissueExpiredLegacy(
    isCurrentScope: () -> Boolean,
    viewerRole: String?,
    expiredLegacyInvites: List<HouseholdInvitation>,
    viewerRights: HomeRights?,
    nav: RoleNav,
    model: FlowModel,
    phone: MutableState<String>,
    held: MutableState<HeldInvite?>,
    pendingStamp: MutableState<InviteStamp?>,
    problem: MutableIntState,
    problemStamp: MutableState<InviteStamp?>,
    roleKey: MutableState<String?>,
    choices: MutableState<List<PermChoice>>,
    editingId: MutableState<String?>,
    language: MutableState<String>,
    step: MutableState<String>,
    invitation: HouseholdInvitation,
) {
    // Only an owner in the current scope, acting on an expired invitation without a home, gets
    // past this check; anything else returns silently with no notice.
    if (!isCurrentScope() || viewerRole != "owner" || invitation.homeId != null ||
        invitation.status != "expired"
    ) {
        return
    }
    // Membership is tested with equals, so the invitation must match one of the listed expired
    // legacy invites.
    if (invitation !in expiredLegacyInvites) return
    // Roles other than member or staff cannot be reopened and get the not-ready notice.
    if (invitation.role !in setOf("member", "staff")) {
        safeNotice(isCurrentScope, model, R.string.hh_not_ready)
        return
    }
    // A null join role ends the same way, with safeNotice's Unit result returned as this
    // function's result.
    val selectedRole = joinRoleOf(invitation.role, invitation.staffKind)
        ?: return safeNotice(isCurrentScope, model, R.string.hh_not_ready)
    // The per-invite fields are emptied before the role and choices load, and the same resets run
    // again below before the step changes.
    setPhone(phone, "")
    setHeld(held, null)
    setPendingStamp(pendingStamp, null)
    setProblem(problem, 0)
    setProblemStamp(problemStamp, null)
    setRoleKey(roleKey, selectedRole.name)
    // The stored capability flags become choices for the role, which scopedHomeChoices then bounds
    // by the viewer's rights; for an owner they pass through unchanged.
    setChoices(
        choices,
        scopedHomeChoices(
            selectedRole,
            choicesForPending(
                selectedRole,
                invitation.canBook,
                invitation.canApprove,
                invitation.canPay,
                invitation.seesPrices,
                invitation.opensDoor,
                invitation.bookNeedsApproval,
            ),
            viewerRole,
            viewerRights,
        ),
    )
    setEditingId(editingId, null)
    setPhone(phone, "")
    // A stored notify language is used unless it is null or blank, so "" or "  " falls back to the
    // navigation language.
    setLanguage(
        language,
        invitation.notifyLanguage?.takeIf { it.isNotBlank() } ?: nav.language,
    )
    setHeld(held, null)
    setPendingStamp(pendingStamp, null)
    setProblem(problem, 0)
    setProblemStamp(problemStamp, null)
    // The step changes only after every other field is set.
    setStep(step, "perms")
}

// Flips one permission on the draft choices and drops any held preview, which was
// built from the old choice set.
internal fun onPermToggled(
    id: String,
    role: JoinRole?,
    editingMember: HouseholdMember?,
    viewerRole: String?,
    viewerRights: HomeRights?,
    choices: MutableState<List<PermChoice>>,
    held: MutableState<HeldInvite?>,
) {
    // An id that names no HouseholdPerm makes valueOf throw; runCatching turns that into null, so
    // the toggle is ignored.
    val perm = runCatching { HouseholdPerm.valueOf(id) }.getOrNull() ?: return
    val r = role ?: return
    val toggled = toggled(r, getChoices(choices), perm)
    // While a member is being edited, the toggled set also passes through editableMemberChoices
    // for that member before it is scoped.
    val next = editingMember?.let { editableMemberChoices(r, it, toggled) } ?: toggled
    setChoices(choices, scopedHomeChoices(r, next, viewerRole, viewerRights))
    // The held preview is cleared on every accepted toggle.
    setHeld(held, null)
}

/**
 * Shares the invite over WhatsApp: missing text gives the no-link notice, and a false result from
 * openWhatsApp gives the share-failed notice.
 */
internal fun onShareWhatsApp(
    context: Context,
    held: MutableState<HeldInvite?>,
    canManage: Boolean,
    viewerRole: String?,
    viewerRights: HomeRights?,
    home: Home,
    role: JoinRole?,
    language: MutableState<String>,
    choices: MutableState<List<PermChoice>>,
    phone: MutableState<String>,
    model: FlowModel,
    isCurrentScope: () -> Boolean,
) {
    if (!isCurrentScope()) return
    // A held preview is used only while the viewer may still grant its invitation.
    val pending = getHeld(held)?.takeIf { invitation ->
        invitationGrantAllowed(canManage, viewerRole, viewerRights, home, invitation.invitation)
    }
    val stamp = currentStamp(role, language, choices, phone)
    val text = heldShareText(pending, stamp)
        ?: return safeNotice(isCurrentScope, model, R.string.hh_no_link)
    if (!openWhatsApp(context, text)) {
        safeNotice(isCurrentScope, model, R.string.hh_share_failed)
    }
}

// Copies the link instead of sharing it, with the same gates as sharing.
internal fun onCopyLink(
    context: Context,
    held: MutableState<HeldInvite?>,
    canManage: Boolean,
    viewerRole: String?,
    viewerRights: HomeRights?,
    home: Home,
    role: JoinRole?,
    language: MutableState<String>,
    choices: MutableState<List<PermChoice>>,
    phone: MutableState<String>,
    model: FlowModel,
    isCurrentScope: () -> Boolean,
) {
    if (!isCurrentScope()) return
    // The held preview gets the same grant check used for WhatsApp sharing.
    val pending = getHeld(held)?.takeIf { invitation ->
        invitationGrantAllowed(canManage, viewerRole, viewerRights, home, invitation.invitation)
    }
    val stamp = currentStamp(role, language, choices, phone)
    // heldCopyText builds the text here, in place of the share text.
    val text = heldCopyText(pending, stamp)
        ?: return safeNotice(isCurrentScope, model, R.string.hh_no_link)
    // copyLink returns no result that is checked, so the copied notice follows every call.
    copyLink(context, text)
    safeNotice(isCurrentScope, model, R.string.hh_copied)
}

// Sends the link by SMS to the entered phone, with the same gates as WhatsApp sharing.
internal fun onShareSms(
    context: Context,
    held: MutableState<HeldInvite?>,
    canManage: Boolean,
    viewerRole: String?,
    viewerRights: HomeRights?,
    home: Home,
    role: JoinRole?,
    language: MutableState<String>,
    choices: MutableState<List<PermChoice>>,
    phone: MutableState<String>,
    model: FlowModel,
    isCurrentScope: () -> Boolean,
) {
    if (!isCurrentScope()) return
    val pending = getHeld(held)?.takeIf { invitation ->
        invitationGrantAllowed(canManage, viewerRole, viewerRights, home, invitation.invitation)
    }
    val stamp = currentStamp(role, language, choices, phone)
    val text = heldShareText(pending, stamp)
        ?: return safeNotice(isCurrentScope, model, R.string.hh_no_link)
    // The entered phone is passed as it stands, and a false result from openSms gives the
    // share-failed notice.
    if (!openSms(context, getPhone(phone), text)) {
        safeNotice(isCurrentScope, model, R.string.hh_share_failed)
    }
}

// Starts another invite: clears the per-invite state and returns to the role step.
// A viewer who can no longer manage members gets a refusal instead.
internal fun onResetFlow(
    canManage: Boolean,
    model: FlowModel,
    roleKey: MutableState<String?>,
    choices: MutableState<List<PermChoice>>,
    editingId: MutableState<String?>,
    phone: MutableState<String>,
    held: MutableState<HeldInvite?>,
    pendingStamp: MutableState<InviteStamp?>,
    problem: MutableIntState,
    problemStamp: MutableState<InviteStamp?>,
    languageOpen: MutableState<Boolean>,
    step: MutableState<String>,
    isCurrentScope: () -> Boolean,
) {
    // Both the current scope and canManage are required; if either fails, nothing is cleared and
    // the refusal notice is shown.
    when {
        isCurrentScope() && canManage -> {
            // The notify language is not among these arguments, so the language chosen for one
            // invite carries over to the next.
            clearInviteFlow(
                roleKey,
                choices,
                editingId,
                phone,
                held,
                pendingStamp,
                problem,
                problemStamp,
                languageOpen,
            )
            setStep(step, "role")
        }
        else -> safeNotice(isCurrentScope, model, R.string.hh_perms_refused)
    }
}

// Edit opens the permissions step with the member's current permissions, bounded by
// what the viewer may grant.
internal fun onEditMember(
    member: HouseholdMember,
    canManage: Boolean,
    home: Home,
    currentUserId: String?,
    viewerRole: String?,
    viewerRights: HomeRights?,
    model: FlowModel,
    roleKey: MutableState<String?>,
    choices: MutableState<List<PermChoice>>,
    editingId: MutableState<String?>,
    held: MutableState<HeldInvite?>,
    step: MutableState<String>,
    isCurrentScope: () -> Boolean,
) {
    // The role is resolved before the checks, and a null role fails the gate below.
    val editRole = joinRoleOf(member.role, member.staffKind)
    when {
        // Editing needs a member of this home who is active, not an owner, not the viewer and has
        // a known role, plus targetGrantAllowed for that member.
        isCurrentScope() && canManage && member.homeId == home.id && member.role != "owner" &&
            editRole != null && member.status == "active" && member.userId != currentUserId &&
            targetGrantAllowed(viewerRole, viewerRights, home, currentUserId, member) -> {
            setRoleKey(roleKey, editRole.name)
            // Choices start from the member's editable permissions and are bounded by what the
            // viewer may grant.
            setChoices(
                choices,
                scopedHomeChoices(
                    editRole,
                    editableMemberChoices(editRole, member),
                    viewerRole,
                    viewerRights,
                ),
            )
            // The member id is recorded as the one being edited, and any held invite preview is
            // dropped.
            setEditingId(editingId, member.id)
            setHeld(held, null)
            setStep(step, "perms")
        }
        else -> safeNotice(isCurrentScope, model, R.string.hh_perms_refused)
    }
}

// Remove asks for confirmation first; only active, non-owner members other than the
// viewer, whose grants the viewer covers, can be removed.
internal fun onRemoveMember(
    member: HouseholdMember,
    canManage: Boolean,
    home: Home,
    currentUserId: String?,
    viewerRole: String?,
    viewerRights: HomeRights?,
    model: FlowModel,
    confirmRemove: MutableState<HouseholdMember?>,
    isCurrentScope: () -> Boolean,
) {
    when {
        // The checks that need no rights lookup run first; any failure gives the refusal notice.
        !isCurrentScope() || !canManage || member.homeId != home.id || member.role == "owner" ||
            member.userId == currentUserId || member.status != "active" ->
            safeNotice(isCurrentScope, model, R.string.hh_perms_refused)
        // The grant check runs only after the member passes the checks above, and a failure gives
        // the same refusal notice.
        !targetGrantAllowed(viewerRole, viewerRights, home, currentUserId, member) ->
            safeNotice(isCurrentScope, model, R.string.hh_perms_refused)
        else -> setConfirmRemove(confirmRemove, member)
    }
}

// Re-shares an already stored pending invitation, only while the viewer is not busy
// and may still grant it.
internal fun onShareInvitation(
    canManage: Boolean,
    viewerRole: String?,
    viewerRights: HomeRights?,
    home: Home,
    busy: MutableState<Boolean>,
    pendingInvites: List<HouseholdInvitation>,
    model: FlowModel,
    context: Context,
    invitation: HouseholdInvitation,
    isCurrentScope: () -> Boolean,
) {
    // Every failing gate, including a busy flag, returns silently with no notice.
    if (!isCurrentScope() || getBusy(busy) ||
        invitation !in pendingInvites ||
        !invitationGrantAllowed(canManage, viewerRole, viewerRights, home, invitation)
    ) return

    // A null share text for the stored invitation gives the no-link notice.
    val text = shareText(invitation)
        ?: return safeNotice(isCurrentScope, model, R.string.hh_no_link)
    if (!openWhatsApp(context, text)) {
        safeNotice(isCurrentScope, model, R.string.hh_share_failed)
    }
}

// Bounds the choices by the viewer's rights. Owners keep every choice; viewers who are
// neither owner nor member get every choice cleared and locked. A member's choices
// outside their rights are cleared and locked; unless the member may book without
// approval, the report wait choice is locked and follows the report choice.
fun scopedHomeChoices(
    role: JoinRole,
    choices: List<PermChoice>,
    viewerRole: String?,
    rights: HomeRights?,
): List<PermChoice> {
    // An owner gets the same list back unchanged.
    if (viewerRole == "owner") return choices
    // A null or any other viewer role clears and locks every choice, with PermLock.None.
    if (viewerRole != "member") {
        return choices.map { it.copy(on = false, locked = true, lock = PermLock.None) }
    }
    // Reports wait can be switched on only when the member can book and the report choice is on.
    val canAtomicallyInviteReports =
        rights?.canBook == true && choices.any { it.perm == HouseholdPerm.Report && it.on }
    // This branch takes the reports wait choice whenever bookNeedsApproval is true or unknown,
    // forcing its on state to the value above.
    return choices.map { choice ->
        if (choice.perm == HouseholdPerm.ReportsWait &&
            rights?.bookNeedsApproval != false
        ) {
            choice.copy(
                on = canAtomicallyInviteReports,
                locked = true,
                lock = PermLock.None,
            )
        } else {
            val granted = when (choice.perm) {
                HouseholdPerm.Report -> rights?.canBook == true
                // Reports wait reaches this case only when bookNeedsApproval is false, so it is
                // granted exactly when the member can book.
                HouseholdPerm.ReportsWait ->
                    rights?.canBook == true && rights?.bookNeedsApproval == false
                HouseholdPerm.SeeArrivals -> rights?.opensDoor == true
                HouseholdPerm.OpenDoor -> rights?.opensDoor == true
                HouseholdPerm.SeePrices -> rights?.seesPrices == true
                // Pay and approve also need price visibility, so a member with canPay true but
                // seesPrices false has pay cleared and locked.
                HouseholdPerm.Pay -> rights?.canPay == true && rights?.seesPrices == true
                HouseholdPerm.Approve -> rights?.canApprove == true && rights?.seesPrices == true
                // A member can never grant invite rights, so this choice is always cleared and
                // locked unless it was already locked.
                HouseholdPerm.Invite -> false
            }
            // Granted or already locked choices are kept unchanged, including an off state; any
            // other choice is cleared and locked.
            if (granted || choice.locked) choice
            else choice.copy(on = false, locked = true, lock = PermLock.None)
        }
    }
}
