package om.tikram.app.flow

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.res.stringResource
import om.tikram.app.data.model.HouseholdInvitation
import om.tikram.app.data.model.HouseholdMember
import om.tikram.app.design.AppLanguage
import om.tikram.app.feature.roles.HouseholdJoinScreen
import om.tikram.app.navigation.RoleNav

/** The sheet's choices for an existing member: the pending draft when there is
 *  one, otherwise the member's saved rights. For any role other than a plain
 *  member, the price, pay, approve and report-wait rights are shown locked. */
internal fun editableMemberChoices(
    role: JoinRole,
    member: HouseholdMember,
    draft: List<PermChoice>? = null,
): List<PermChoice> {
    // The arguments are positional, so reordering them would hand one saved right to another
    // without any error.
    val current = draft ?: choicesForPending(
        role,
        member.canBook,
        member.canApprove,
        member.canPay,
        member.seesPrices,
        member.opensDoor,
        member.bookNeedsApproval,
    )
    // A saved right is locked to its saved value; a right with no saved value
    // is locked without a lock reason.
    return current.map { choice ->
        if (member.role == "member") return@map choice
        // Only the price, pay, approve and report-wait rights are rewritten below. Every other
        // right passes through unchanged, as does every right of a plain member.
        if (choice.perm !in setOf(
                HouseholdPerm.SeePrices,
                HouseholdPerm.Pay,
                HouseholdPerm.Approve,
            ) && choice.perm != HouseholdPerm.ReportsWait
        ) return@map choice
        // The saved value wins over the draft, so a draft that switched one of these rights on or
        // off is overwritten here.
        val saved = when (choice.perm) {
            HouseholdPerm.SeePrices -> member.seesPrices
            HouseholdPerm.Pay -> member.canPay
            HouseholdPerm.Approve -> member.canApprove
            HouseholdPerm.ReportsWait -> member.bookNeedsApproval
            else -> null
        }
        // A lock reason already on the choice is kept; only a choice without one gets AlwaysStaff.
        if (saved == null) choice.copy(locked = true, lock = PermLock.None)
        else choice.copy(
            on = saved,
            locked = true,
            lock = choice.lock.takeIf { it != PermLock.None } ?: PermLock.AlwaysStaff,
        )
    }
}

/**
 * The guest's join-code landing: a resolved invite shows who invited, for
 * which home, and the capability lines. Accept and decline are only offered
 * for a resolved invite.
 */
@Composable
fun HouseholdJoinRoute(model: FlowModel, nav: RoleNav) {
    val caps = householdInvitationCapabilities("rest")
    val scope = rememberCoroutineScope()
    // A blank or whitespace-only code becomes null, so the helpers never get an empty code.
    val code = model.householdInviteCode?.trim()?.takeIf { it.isNotEmpty() }
    // The state holders themselves go to the load, accept and decline helpers, which write results
    // into them; reads below go through the delegates.
    val previewState = remember { mutableStateOf<HouseholdInvitation?>(null) }
    val problemState = remember { mutableStateOf<Int?>(null) }
    val busyState = remember { mutableStateOf(false) }
    val preview by previewState
    val problem by problemState
    val busy by busyState
    // The invite is read on arrival; a new code reads again.
    LaunchedEffect(code) { householdJoinRouteLoad(code, scope, problemState, model, busyState, previewState) }

    HouseholdJoinScreen(
        roleName = preview?.let { androidx.compose.ui.res.stringResource(roleRes(it.role, it.staffKind)) },
        languages = AppLanguage.codes.map { it to stringResource(AppLanguage.nativeName(it)) },
        language = nav.language,
        onSelectLanguage = nav.onLanguage,
        household = preview?.household,
        observes = preview?.let { joinPreviewCapabilityLines(it, on = true) }.orEmpty(),
        managedByStaff = preview?.let { joinPreviewCapabilityLines(it, on = false) }.orEmpty(),
        code = "",
        reportApprovalNotice = reportApprovalNoticeRequired(preview),
        busy = busy,
        onRetry = { householdJoinRouteLoad(code, scope, problemState, model, busyState, previewState) },
        onBack = nav.back,
        inviterName = preview?.invitedBy,
        homeLabel = preview?.homeLabel,
        notice = problem?.let { androidx.compose.ui.res.stringResource(it) },
        onAccept = preview?.let {
            {
                householdJoinRouteAccept(code, scope, model, nav, busyState, problemState, previewState)
            }
        },
        // Decline shares accept's resolved-preview guard and is only offered
        // while declining a preview is supported.
        onDecline = preview?.takeIf { caps.declinePreview }?.let {
            {
                householdJoinRouteDecline(caps, code, scope, model, nav, busyState, problemState)
            }
        },
    )
}
