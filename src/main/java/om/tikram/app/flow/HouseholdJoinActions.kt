/*
 * Runs the household-join screen's load, accept and decline calls, and turns household members and
 * invitations into display rows and capability lines. Each network action launches a coroutine on
 * the given scope. While it runs, it sets the shared busy flag, and it puts a string resource into
 * problem when something fails. All failures go through householdJoinRouteFail. Load fills
 * preview, and accept later reads preview's householdId to pick which context to switch to, so
 * accept depends on a successful load having run first.
 */
package om.tikram.app.flow

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import om.tikram.app.R
import om.tikram.app.data.api.TikramApiException
import om.tikram.app.data.model.HouseholdInvitation
import om.tikram.app.data.model.HouseholdMember
import om.tikram.app.design.IconName
import om.tikram.app.feature.roles.HouseholdPerson
import om.tikram.app.feature.roles.RoleChoiceUi
import om.tikram.app.navigation.RoleNav

/**
 * Does nothing unless the capabilities allow declining from the preview and a code is present.
 */
internal fun householdJoinRouteDecline(
    invitationCapabilities: HouseholdInvitationCapabilities,
    code: String?,
    scope: CoroutineScope,
    model: FlowModel,
    nav: RoleNav,
    busy: MutableState<Boolean>,
    problem: MutableState<Int?>
) {
    if (!invitationCapabilities.declinePreview || code == null) return
    scope.launch {
        busy.value = true
        try {
            model.backend.home.declineInvitation(code)
            // Clears the stored invite code before leaving, so the flow model no longer holds this
            // pending invitation.
            model.householdInviteCode = null
            nav.back()
        } catch (error: CancellationException) {
            // Cancellation is rethrown so a cancelled coroutine ends normally instead of being
            // shown as a join error by the generic catch below.
            throw error
        } catch (error: Exception) {
            householdJoinRouteFail(problem, error)
        } finally {
            // Runs on success, failure and cancellation alike, so the busy flag never stays set.
            busy.value = false
        }
    }
}

/** Loads the invitation behind [code]; nothing is joined until the person accepts. */
internal fun householdJoinRouteLoad(
    code: String?,
    scope: CoroutineScope,
    problem: MutableState<Int?>,
    model: FlowModel,
    busy: MutableState<Boolean>,
    preview: MutableState<HouseholdInvitation?>,
) {
    // A missing code is reported as an unknown invitation without calling the backend.
    if (code == null) {
        problem.value = R.string.hh_join_unknown
        return
    }
    scope.launch {
        busy.value = true
        // Clears any earlier error so a retry starts from a blank message.
        problem.value = null
        try {
            preview.value = model.backend.home.invitation(code)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Drops the preview so an earlier invitation is not shown next to the new error.
            preview.value = null
            householdJoinRouteFail(problem, error)
        } finally {
            busy.value = false
        }
    }
}

/** Joins through [code], then lands in the joined household's context. */
internal fun householdJoinRouteAccept(
    code: String?,
    scope: CoroutineScope,
    model: FlowModel,
    nav: RoleNav,
    busy: MutableState<Boolean>,
    problem: MutableState<Int?>,
    preview: MutableState<HouseholdInvitation?>,
) {
    val c = code ?: return
    scope.launch {
        busy.value = true
        problem.value = null
        try {
            // Joining as an owner is refused.
            val joined = model.backend.home.acceptInvitation(c)
            if (joined.role == "owner") {
                // On this path the session is not refreshed, the invite code is kept and the
                // screen stays where it is.
                problem.value = R.string.hh_perms_refused
                return@launch
            }
            // Session and contexts are refreshed first so the new household is in the context list.
            model.backend.session.refreshMe()
            model.backend.contexts.refresh()
            // Switches context only if a preview was loaded and a context with that household id
            // exists. Otherwise the current context is kept, but the code still navigates home.
            preview.value?.householdId?.let { id ->
                model.backend.contexts.contexts.value.firstOrNull { it.householdId == id }
                    ?.let { model.backend.contexts.switchTo(it) }
            }
            model.householdInviteCode = null
            // Replaces the navigation stack with the home route, so back does not return to the
            // join screen.
            nav.root(model.homeRoute())
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            householdJoinRouteFail(problem, error)
        } finally {
            busy.value = false
        }
    }
}

/** Maps a failed join call to the line the join screen shows. */
internal fun householdJoinRouteFail(problem: MutableState<Int?>, error: Throwable) {
    // Any error that is not a TikramApiException, or a failure key not listed below, shows the
    // generic hh_join_failed. For example, if joinFailure returns "used", the screen shows
    // hh_join_used.
    problem.value = when ((error as? TikramApiException)?.let { joinFailure(it.status, it.code) }) {
        "expired" -> R.string.hh_join_expired
        "already" -> R.string.hh_join_already
        "unknown" -> R.string.hh_join_unknown
        "used" -> R.string.hh_join_used
        "other_number" -> R.string.hh_join_other
        else -> R.string.hh_join_failed
    }
}

/** Capability toggles for a pending invitation, preset from the invitation's own grants. */
internal fun invitationChoices(invitation: HouseholdInvitation): List<PermChoice> {
    // A role that joinRoleOf cannot map gives no toggles at all.
    val role = joinRoleOf(invitation.role, invitation.staffKind) ?: return emptyList()
    return choicesForPending(
        role = role,
        canBook = invitation.canBook,
        canApprove = invitation.canApprove,
        canPay = invitation.canPay,
        seesPrices = invitation.seesPrices,
        opensDoor = invitation.opensDoor,
        bookNeedsApproval = invitation.bookNeedsApproval,
    )
}

/** Invite-preview capability rows, without the reports-wait toggle. */
internal fun joinPreviewCapabilityChoices(invitation: HouseholdInvitation): List<PermChoice> =
    invitationChoices(invitation).filter { it.perm != HouseholdPerm.ReportsWait }

/**
 * With on true, returns the titles of granted capabilities; with on false, returns the withheld
 * ones.
 */
@Composable
fun joinPreviewCapabilityLines(
    invitation: HouseholdInvitation,
    on: Boolean,
): List<String> = capabilityLines(joinPreviewCapabilityChoices(invitation), on)

@Composable
internal fun personOf(member: HouseholdMember, myId: String?): HouseholdPerson? {
    // Members whose status maps to Hidden get no row.
    val place = memberPlace(member.status)
    if (place == MemberPlace.Hidden) return null
    var roleLine = stringResource(roleRes(member.role, member.staffKind))
    // A null userId never counts as the current user, even when myId is also null.
    val you = member.userId != null && member.userId == myId
    // Falls back to the role title when the member has no usable name.
    val name = member.name?.trim()?.takeIf { it.isNotEmpty() } ?: roleLine
    // The prefix is added after the name fallback, so a nameless member's name is the plain role
    // title and not the "you" line.
    if (you) roleLine = "${stringResource(R.string.hh_you)} · $roleLine"
    return HouseholdPerson(
        member.id,
        name,
        roleLine,
        stringResource(canRes(canLineOf(member.role, member.staffKind, member.canPay, member.canApprove, member.seesPrices))),
        name.first().toString().uppercase(Locale.US),
        memberTint(member.role, member.staffKind),
        false,
        member.role != "owner" && place == MemberPlace.Active,
        member.role != "owner" && place == MemberPlace.Active,
    )
}

@Composable
internal fun personOfInvitation(invitation: HouseholdInvitation): HouseholdPerson? {
    // The trimmed invitation code serves as the row id. A missing or blank code gives no row.
    val invitationId = invitation.code?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    // A null status counts as open, and any status other than "open" hides the invitation.
    if (invitation.status != null && invitation.status != "open") return null
    val roleLine = stringResource(roleRes(invitation.role, invitation.staffKind))
    // The phone is appended with a separator only when it is not blank. For example, "+968 9…"
    // yields "Driver · +968 9…".
    val phone = invitation.inviteePhone?.takeIf { it.isNotBlank() }?.let { " · $it" } ?: ""
    return HouseholdPerson(
        invitationId,
        roleLine,
        roleLine + phone,
        stringResource(canRes(canLineOf(invitation.role, invitation.staffKind, invitation.canPay, invitation.canApprove, invitation.seesPrices))),
        roleLine.first().uppercase(Locale.US),
        memberTint(invitation.role, invitation.staffKind),
        true,
        false,
    )
}

/**
 * The first argument is a fixed key that is not localized, while the titles and subtitles come
 * from string resources.
 */
@Composable
internal fun roleOptions(): List<RoleChoiceUi> = listOf(
    RoleChoiceUi("Family", stringResource(R.string.hh_role_family), stringResource(R.string.hh_role_family_sub), IconName.user),
    RoleChoiceUi("Housemaid", stringResource(R.string.hh_role_maid), stringResource(R.string.hh_role_maid_sub), IconName.house),
    RoleChoiceUi("Driver", stringResource(R.string.hh_role_driver), stringResource(R.string.hh_role_driver_sub), IconName.navigate),
    RoleChoiceUi("Guard", stringResource(R.string.hh_role_guard), stringResource(R.string.hh_role_guard_sub), IconName.shield),
    RoleChoiceUi("Custom", stringResource(R.string.hh_role_custom), stringResource(R.string.hh_role_custom_sub), IconName.plus),
)

@Composable
internal fun capabilityLines(choices: List<PermChoice>, on: Boolean): List<String> = choices.mapNotNull {
    // ReportsWait appears only in the granted list and only when it is on. It never appears in the
    // withheld list.
    if (it.perm == HouseholdPerm.ReportsWait) {
        if (on && it.on) stringResource(R.string.hh_perm_wait) else null
    } else {
        // Every other capability is listed when its state matches the requested side.
        if (it.on == on) stringResource(permTitle(it.perm)) else null
    }
}
