/*
 * Cancels one pending household invitation after layered checks, then runs the network call in a
 * coroutine guarded by a shared busy flag. The request goes through withHomeMembersRequest with
 * the scope check. Success bumps the revision counter. An API error calls refreshAuthority and
 * then shows a notice chosen by status. State writes after the launch check isCurrentScope first,
 * so a scope replaced mid-request is left alone.
 */
package om.tikram.app.flow

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import om.tikram.app.R
import om.tikram.app.data.api.TikramApiException
import om.tikram.app.data.model.Home
import om.tikram.app.data.model.HomeRights
import om.tikram.app.data.model.HouseholdInvitation
import om.tikram.app.data.repo.Remote

/**
 * Cancels one pending invitation of this home. The code must be cancellable for the viewer and match
 * exactly one pending invitation of the home; otherwise the viewer gets a refusal notice.
 */
internal fun cancelPending(
    isCurrentScope: () -> Boolean,
    invitationCapabilities: HouseholdInvitationCapabilities,
    viewerRole: String?,
    viewerRights: HomeRights?,
    home: Home,
    allInvites: List<HouseholdInvitation>,
    pendingInvites: List<HouseholdInvitation>,
    canManage: Boolean,
    coroutine: CoroutineScope,
    busy: MutableState<Boolean>,
    invitesRemote: State<Remote<List<HouseholdInvitation>>>,
    model: FlowModel,
    scope: HomeMembersRequestScope,
    householdId: String,
    revision: MutableIntState,
    captured: HouseholdInvitation,
) {
    // A stale scope, a request already in flight or a disabled capability returns silently, with
    // no notice.
    if (!isCurrentScope() || busy.value || !invitationCapabilities.cancelPending) return
    // A null or blank code also returns silently.
    val code = captured.code?.takeIf { it.isNotBlank() } ?: return
    if (code !in cancellableHomeInvitationCodes(viewerRole, viewerRights, home.id, allInvites)) return

    // singleOrNull gives null when two pending invites share the code and home, so duplicates fall
    // through to the refusal notice.
    val invitation = pendingInvites.singleOrNull { it.code == code && it.homeId == home.id }
    // The invite list must be loaded; a list still loading or failed leads to refusal.
    if (invitesRemote.value is Remote.Ready &&
        invitation != null &&
        canManage &&
        invitationGrantAllowed(canManage, viewerRole, viewerRights, home, invitation)
    ) {
        // Set before launching so a repeated call returns early at the busy check.
        busy.value = true
        coroutine.launch {
            try {
                withHomeMembersRequest(model.backend.ask, scope, isCurrentScope) {
                    cancelPendingInvitation(model, householdId, code)
                }
                if (isCurrentScope()) revision.intValue += 1
            } catch (cancelled: CancellationException) {
                // Rethrown so coroutine cancellation is not reported as a failure by the generic
                // catch below.
                throw cancelled
            } catch (error: TikramApiException) {
                refreshAuthority(isCurrentScope, model, revision, error.status)
                safeNotice(
                    isCurrentScope,
                    model,
                    when (error.status) {
                        // For example, 409 shows hh_cancel_used, while an unlisted status such as
                        // 500 falls to hh_send_failed.
                        403 -> R.string.hh_perms_refused
                        404, 501 -> R.string.hh_not_ready
                        409 -> R.string.hh_cancel_used
                        else -> R.string.hh_send_failed
                    },
                )
            } catch (_: Exception) {
                safeNotice(isCurrentScope, model, R.string.hh_send_failed)
            } finally {
                // A scope that was replaced meanwhile keeps its own busy state.
                if (isCurrentScope()) busy.value = false
            }
        }
        return
    }
    // Reached when the code is cancellable but the list isn't ready, no single invite matches, or
    // the grant check fails.
    safeNotice(isCurrentScope, model, R.string.hh_perms_refused)
}
