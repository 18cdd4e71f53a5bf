/*
 * Validates a removal synchronously, then runs the request in a coroutine on the supplied scope.
 * The busy flag is set before launch and blocks a second removal while one is in flight. Writes to
 * the confirm, revision and busy state are gated on isCurrentScope, so a scope that has been left
 * keeps its state untouched.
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
import om.tikram.app.data.model.HouseholdMember
import om.tikram.app.data.repo.Remote

// Removes the captured member from the home once the viewer may manage it, then bumps the
// revision so the member list reloads; failures are reported as notices.
internal fun removeHomeMember(
    isCurrentScope: () -> Boolean,
    memberRows: List<HouseholdMember>?,
    canManage: Boolean,
    coroutine: CoroutineScope,
    busy: MutableState<Boolean>,
    model: FlowModel,
    home: Home,
    membersRemote: State<out Remote<out List<HouseholdMember>>>,
    viewerRole: String?,
    viewerRights: HomeRights?,
    currentUserId: String?,
    scope: HomeMembersRequestScope,
    confirmRemove: MutableState<HouseholdMember?>,
    revision: MutableIntState,
    captured: HouseholdMember,
) {
    if (!isCurrentScope() || busy.value) return
    // A null or blank id cannot address a member, so it is treated as not ready rather than
    // refused.
    val targetId = captured.id?.takeIf { it.isNotBlank() }
    if (targetId == null) {
        safeNotice(isCurrentScope, model, R.string.hh_remove_not_ready)
        return
    }
    // singleOrNull yields null for zero or several matches, so a duplicated row also ends in the
    // refusal below.
    val current = memberRows
        ?.singleOrNull { it.id == targetId && it.homeId == home.id }
    // The check runs against the freshly listed row, not the captured one, so a member whose
    // status or rights changed since the dialog opened is refused.
    if (membersState(membersRemote) !is Remote.Ready<*> ||
        current == null ||
        !canManage ||
        current.status != "active" ||
        !targetGrantAllowed(viewerRole, viewerRights, home, currentUserId, current)
    ) {
        safeNotice(isCurrentScope, model, R.string.hh_perms_refused)
        return
    }
    busy.value = true
    coroutine.launch {
        try {
            // The scope may have changed between launch and the coroutine's start.
            if (!isCurrentScope()) return@launch
            withHomeMembersRequest(model.backend.ask, scope, isCurrentScope) {
                removeHomeMember(model, home, targetId)
            }
            if (isCurrentScope()) {
                confirmRemove.value = null
                revision.intValue = revision.intValue + 1
            }
        } catch (error: CancellationException) {
            // Rethrown so cancellation is not swallowed by the generic catch below.
            throw error
        } catch (error: TikramApiException) {
            refreshAuthority(isCurrentScope, model, revision, error.status)
            if (isCurrentScope()) {
                safeNotice(
                    isCurrentScope,
                    model,
                    when (error.status) {
                        // For example, 404 shows the not-ready notice, while 500 falls to the
                        // send-failed notice.
                        403, 409 -> R.string.hh_perms_refused
                        404, 501 -> R.string.hh_remove_not_ready
                        else -> R.string.hh_send_failed
                    },
                )
            }
        } catch (_: Exception) {
            // Non-API failures skip refreshAuthority and show only the send-failed notice.
            safeNotice(isCurrentScope, model, R.string.hh_send_failed)
        } finally {
            // Only a still-current scope clears the busy flag.
            if (isCurrentScope()) busy.value = false
        }
    }
}
