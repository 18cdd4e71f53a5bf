/*
 * Keeps the home members pane's UI state in Compose state holders reached through thin read and
 * write functions, and decides which members and invitations the viewer may act on. The two member
 * checks combine a loaded member list, the manage flag, a matching home id, a non-owner role,
 * active status and not-self with `targetGrantAllowed`. The invite flow's holders are written as a
 * group: `clearInviteFlow` resets them, and `currentStamp` snapshots role, language, choices and
 * phone into an `InviteStamp`. `safeNotice` and `refreshAuthority` change the model only while the
 * supplied `isCurrentScope` check returns true.
 */
package om.tikram.app.flow

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import java.net.HttpURLConnection
import om.tikram.app.data.model.Home
import om.tikram.app.data.model.HomeRights
import om.tikram.app.data.model.HouseholdInvitation
import om.tikram.app.data.model.HouseholdMember
import om.tikram.app.data.model.InviteBody
import om.tikram.app.data.repo.Remote

// Small state readers and writers for the home members pane, plus the checks and helpers
// that decide which invitations and members can be acted on.

@Suppress("UNCHECKED_CAST")
internal fun MutableIntState.readRevision(): Int = intValue

/**
 * Called by `refreshAuthority`, which writes the read value plus one.
 */
internal fun MutableIntState.writeRevision(value: Int) { this.intValue = value }

@Suppress("UNCHECKED_CAST")
internal fun MutableIntState.readRetry(): Int = intValue

internal fun MutableIntState.writeRetry(value: Int) { this.intValue = value }

/**
 * Both member checks read this first and return false unless the value is `Remote.Ready`.
 */
@Suppress("UNCHECKED_CAST")
internal fun State<Remote<List<HouseholdMember>>>.readMembersRemote(): Remote<List<HouseholdMember>> = value

@Suppress("UNCHECKED_CAST")
internal fun State<Remote<List<HouseholdInvitation>>>.readInvitesRemote(): Remote<List<HouseholdInvitation>> = value

/**
 * `canManage` is tested first, so `homeInvitationTargetAllowed` runs only for viewers who can
 * manage. It is passed `home.id` rather than the whole home.
 */
internal fun invitationGrantAllowed(
    canManage: Boolean,
    viewerRole: String?,
    viewerRights: HomeRights?,
    home: Home,
    invitation: HouseholdInvitation
): Boolean = canManage && homeInvitationTargetAllowed(viewerRole, viewerRights, home.id, invitation)

@Suppress("UNCHECKED_CAST")
internal fun MutableState<String>.readStep(): String = value

internal fun MutableState<String>.writeStep(value: String) { this.value = value }

@Suppress("UNCHECKED_CAST")
internal fun MutableState<String?>.readRoleKey(): String? = value

internal fun MutableState<String?>.writeRoleKey(value: String?) { this.value = value }

@Suppress("UNCHECKED_CAST")
internal fun MutableState<List<PermChoice>>.readChoices(): List<PermChoice> = value

internal fun MutableState<List<PermChoice>>.writeChoices(value: List<PermChoice>) { this.value = value }

@Suppress("UNCHECKED_CAST")
internal fun MutableState<String?>.readEditingId(): String? = value

internal fun MutableState<String?>.writeEditingId(value: String?) { this.value = value }

@Suppress("UNCHECKED_CAST")
internal fun MutableState<String>.readPhone(): String = value

internal fun MutableState<String>.writePhone(value: String) { this.value = value }

@Suppress("UNCHECKED_CAST")
internal fun MutableState<String>.readLanguage(): String = value

internal fun MutableState<String>.writeLanguage(value: String) { this.value = value }

@Suppress("UNCHECKED_CAST")
internal fun MutableState<Boolean>.readLanguageOpen(): Boolean = value

internal fun MutableState<Boolean>.writeLanguageOpen(value: Boolean) { this.value = value }

@Suppress("UNCHECKED_CAST")
internal fun MutableState<HeldInvite?>.readHeld(): HeldInvite? = value

internal fun MutableState<HeldInvite?>.writeHeld(value: HeldInvite?) { this.value = value }

@Suppress("UNCHECKED_CAST")
internal fun MutableState<InviteStamp?>.readPendingStamp(): InviteStamp? = value

internal fun MutableState<InviteStamp?>.writePendingStamp(value: InviteStamp?) { this.value = value }

@Suppress("UNCHECKED_CAST")
internal fun MutableIntState.readProblem(): Int = intValue

internal fun MutableIntState.writeProblem(value: Int) { this.intValue = value }

@Suppress("UNCHECKED_CAST")
internal fun MutableState<InviteStamp?>.readProblemStamp(): InviteStamp? = value

internal fun MutableState<InviteStamp?>.writeProblemStamp(value: InviteStamp?) { this.value = value }

@Suppress("UNCHECKED_CAST")
internal fun MutableState<Boolean>.readBusy(): Boolean = value

internal fun MutableState<Boolean>.writeBusy(value: Boolean) { this.value = value }

@Suppress("UNCHECKED_CAST")
internal fun MutableState<HouseholdMember?>.readConfirmRemove(): HouseholdMember? = value

internal fun MutableState<HouseholdMember?>.writeConfirmRemove(value: HouseholdMember?) { this.value = value }

/**
 * Returns null when no role is chosen, whatever the other fields hold. Otherwise language, choices
 * and phone are read at call time, so the stamp reflects their values at that moment.
 */
internal fun currentStamp(
    role: JoinRole?,
    language: MutableState<String>,
    choices: MutableState<List<PermChoice>>,
    phone: MutableState<String>
): InviteStamp? =
    role?.let { inviteStamp(it, language.readLanguage(), choices.readChoices(), phone.readPhone()) }

/**
 * Only the six grant flags copied here from the invite body are weighed against the viewer's role
 * and rights.
 */
internal fun allowedRights(viewerRole: String?, viewerRights: HomeRights?, body: InviteBody): Boolean =
    homeGrantWithinCallerRights(viewerRole, viewerRights, HomeGrantRights(
        canBook = body.canBook,
        bookNeedsApproval = body.bookNeedsApproval,
        canApprove = body.canApprove,
        canPay = body.canPay,
        seesPrices = body.seesPrices,
        opensDoor = body.opensDoor,
    ))

/**
 * Reduces the home to its id before delegating, like the invitation check.
 */
internal fun targetGrantAllowed(
    viewerRole: String?,
    viewerRights: HomeRights?,
    home: Home,
    currentUserId: String?,
    member: HouseholdMember
): Boolean = homeMemberTargetAllowed(viewerRole, viewerRights, home.id, currentUserId, member)

/**
 * This is the `isManageableMember` test plus two extra conditions. The role must map to a
 * `JoinRole` through `joinRoleOf`, and the member's id must occur exactly once in `memberRows`. A
 * null `memberRows` counts as an empty list, so the result is false. Example: with row ids [a, b,
 * a] and member a, the count is 2, so the result is false. The checks short-circuit left to right,
 * which puts the row scan last. The owner test is an exact, case-sensitive match on the string
 * "owner".
 */
internal fun isSingleMatchRowAllowed(
    canManage: Boolean,
    home: Home,
    currentUserId: String?,
    memberRows: List<HouseholdMember>?,
    membersRemote: State<Remote<List<HouseholdMember>>>,
    viewerRole: String?,
    viewerRights: HomeRights?,
    member: HouseholdMember
): Boolean =
    membersRemote.readMembersRemote() is Remote.Ready &&
        canManage &&
        member.homeId == home.id &&
        member.role != "owner" &&
        joinRoleOf(member.role, member.staffKind) != null &&
        member.status == "active" &&
        member.userId != currentUserId &&
        targetGrantAllowed(viewerRole, viewerRights, home, currentUserId, member) &&
        (memberRows ?: emptyList()).count { it.id == member.id } == 1

/**
 * Requires neither a `JoinRole` mapping nor a unique row. A member whose role `joinRoleOf` rejects
 * can still pass here while failing `isSingleMatchRowAllowed`.
 */
internal fun isManageableMember(
    canManage: Boolean,
    home: Home,
    currentUserId: String?,
    membersRemote: State<Remote<List<HouseholdMember>>>,
    viewerRole: String?,
    viewerRights: HomeRights?,
    member: HouseholdMember
): Boolean =
    membersRemote.readMembersRemote() is Remote.Ready &&
        canManage &&
        member.homeId == home.id &&
        member.role != "owner" &&
        member.userId != currentUserId &&
        member.status == "active" &&
        targetGrantAllowed(viewerRole, viewerRights, home, currentUserId, member)

/**
 * Resets nine holders. It leaves `step`, `language`, `busy`, `confirmRemove` and the revision
 * counter untouched. So the chosen language survives a reset while its picker is closed.
 */
internal fun clearInviteFlow(
    roleKey: MutableState<String?>,
    choices: MutableState<List<PermChoice>>,
    editingId: MutableState<String?>,
    phone: MutableState<String>,
    held: MutableState<HeldInvite?>,
    pendingStamp: MutableState<InviteStamp?>,
    problem: MutableIntState,
    problemStamp: MutableState<InviteStamp?>,
    languageOpen: MutableState<Boolean>
) {
    roleKey.writeRoleKey(null)
    choices.writeChoices(emptyList())
    editingId.writeEditingId(null)
    phone.writePhone("")
    // The held invite and its pending stamp are cleared together.
    held.writeHeld(null)
    pendingStamp.writePendingStamp(null)
    // The problem code and its stamp are cleared together.
    problem.writeProblem(0)
    problemStamp.writeProblemStamp(null)
    languageOpen.writeLanguageOpen(false)
}

/**
 * When `isCurrentScope` returns false, the notice is dropped without any other effect.
 */
internal fun safeNotice(isCurrentScope: () -> Boolean, model: FlowModel, resource: Int) {
    if (isCurrentScope()) model.notice = Notice(resource)
}

/**
 * Reacts only to HTTP 403 and 409. Any other status, such as 401 or 500, leaves the revision and
 * the model unchanged.
 */
internal fun refreshAuthority(
    isCurrentScope: () -> Boolean,
    model: FlowModel,
    revision: MutableIntState,
    status: Int
) {
    if (isCurrentScope() && status in setOf(HttpURLConnection.HTTP_FORBIDDEN, HttpURLConnection.HTTP_CONFLICT)) {
        // Example: a 409 with revision 4 writes 5 and then calls `retry`. The counter is already
        // updated when `retry` runs.
        revision.writeRevision(revision.readRevision() + 1)
        model.retry()
    }
}

// The same state holders read and written in the call form the request helpers use.
internal fun choicesOf(choices: MutableState<List<PermChoice>>): List<PermChoice> = choices.readChoices()

/**
 * Returns the same value as `choicesOf`. Both read the holder at call time.
 */
internal fun getChoices(choices: MutableState<List<PermChoice>>): List<PermChoice> = choices.readChoices()

internal fun setChoices(choices: MutableState<List<PermChoice>>, value: List<PermChoice>) = choices.writeChoices(value)

internal fun phoneOf(phone: MutableState<String>): String = phone.readPhone()

/**
 * Returns the same value as `phoneOf`.
 */
internal fun getPhone(phone: MutableState<String>): String = phone.readPhone()

internal fun setPhone(phone: MutableState<String>, value: String) = phone.writePhone(value)

internal fun languageOf(language: MutableState<String>): String = language.readLanguage()

internal fun setLanguage(language: MutableState<String>, value: String) = language.writeLanguage(value)

internal fun getHeld(held: MutableState<HeldInvite?>): HeldInvite? = held.readHeld()

internal fun setHeld(held: MutableState<HeldInvite?>, invite: HeldInvite?) = held.writeHeld(invite)

internal fun pendingStampOf(pendingStamp: MutableState<InviteStamp?>): InviteStamp? = pendingStamp.readPendingStamp()

internal fun setPendingStamp(pendingStamp: MutableState<InviteStamp?>, stamp: InviteStamp?) = pendingStamp.writePendingStamp(stamp)

/**
 * Writing 0 here matches what `clearInviteFlow` writes on reset.
 */
internal fun setProblem(problem: MutableIntState, value: Int) = problem.writeProblem(value)

internal fun setProblemStamp(problemStamp: MutableState<InviteStamp?>, stamp: InviteStamp?) = problemStamp.writeProblemStamp(stamp)

internal fun isBusy(busy: MutableState<Boolean>): Boolean = busy.readBusy()

/**
 * Returns the same value as `isBusy`.
 */
internal fun getBusy(busy: MutableState<Boolean>): Boolean = busy.readBusy()

internal fun setBusy(busy: MutableState<Boolean>, value: Boolean) = busy.writeBusy(value)

internal fun setStep(step: MutableState<String>, value: String) = step.writeStep(value)

internal fun setRoleKey(roleKey: MutableState<String?>, value: String?) = roleKey.writeRoleKey(value)

internal fun setEditingId(editingId: MutableState<String?>, value: String?) = editingId.writeEditingId(value)

/**
 * A non-null member and a null value are both written as given.
 */
internal fun setConfirmRemove(confirmRemove: MutableState<HouseholdMember?>, member: HouseholdMember?) =
    confirmRemove.writeConfirmRemove(member)

/**
 * Unlike `readMembersRemote`, this accepts a holder typed with `out` projections. So a holder of a
 * narrower `Remote` or list type can be passed without a cast, and the result keeps the widened
 * type.
 */
internal fun membersState(membersRemote: State<out Remote<out List<HouseholdMember>>>): Remote<out List<HouseholdMember>> =
    membersRemote.value
