package om.tikram.app.flow

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import om.tikram.app.R
import om.tikram.app.data.api.TikramApiException
import om.tikram.app.data.model.HomeMemberPatch
import om.tikram.app.data.model.InviteBody
import om.tikram.app.data.repo.Remote
import om.tikram.app.design.AppLanguage

private fun saveEdit() {
    // A pending save blocks a second one until its request finishes.
    if (!isCurrentScope() || busy) return
    val target = editingMember
    val targetRole = target?.let { joinRoleOf(it.role, it.staffKind) }
    if (membersRemote !is Remote.Ready ||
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
    val selectedRole = role ?: return
    // Editing changes rights only, never the role, so a picked role that differs from the member's
    // is refused.
    if (selectedRole != targetRole) {
        safeNotice(model, R.string.hh_perms_refused)
        return
    }
    val built = inviteBody(selectedRole, choices, AppLanguage.api(language))
    // Roles other than "member" keep their current approval, payment and price rights.
    val staffOnly = target.role != "member"
    val patch = HomeMemberPatch(
        canBook = built.canBook,
        bookNeedsApproval = if (staffOnly) target.bookNeedsApproval else built.bookNeedsApproval,
        canApprove = if (staffOnly) target.canApprove else built.canApprove,
        canPay = if (staffOnly) target.canPay else built.canPay,
        seesPrices = if (staffOnly) target.seesPrices else built.seesPrices,
        opensDoor = built.opensDoor,
    )
    // The rights check sees the exact values the patch will send, with a null field judged as its
    // default; a missing approval flag counts as needing approval.
    val requestedRights = InviteBody(
        role = target.role.orEmpty(),
        staffKind = target.staffKind,
        language = language,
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
    val id = target.id ?: run {
        safeNotice(model, R.string.hh_remove_not_ready)
        return
    }
    busy = true
    coroutine.launch {
        try {
            if (!isCurrentScope()) return@launch
            val returned = withHomeMembersRequest(model.backend.ask, scope, isCurrentScope) {
                saveEditReply(model, home, id, patch)
            }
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
            editingId = null
            roleKey = null
            step = "list"
            revision += 1
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (problem: TikramApiException) {
            // Authority is refreshed from the status even if the scope has moved on; only the
            // notice needs the current scope.
            refreshAuthority(problem.status)
            if (isCurrentScope()) {
                safeNotice(
                    model,
                    when (problem.status) {
                        422, 403, 409 -> R.string.hh_perms_refused
                        else -> R.string.hh_send_failed
                    },
                )
            }
        } catch (_: Exception) {
            safeNotice(model, R.string.hh_send_failed)
        } finally {
            // Busy is cleared only while this scope is current, since a newer scope owns its own
            // state.
            if (isCurrentScope()) busy = false
        }
    }
}
