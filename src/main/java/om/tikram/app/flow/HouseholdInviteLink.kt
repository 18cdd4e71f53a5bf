package om.tikram.app.flow

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException
import om.tikram.app.R
import om.tikram.app.data.api.TikramApiException
import om.tikram.app.data.model.Home
import om.tikram.app.data.model.HomeRights
import om.tikram.app.design.AppLanguage

// The createLink routine validates a household invitation request, sends it in a
// coroutine, and updates the pane's busy, problem and held-invite state from the reply.
// Members used here but declared elsewhere in this file:
//   private fun readRevision(revision: MutableIntState): Int
//   private fun writeRevision(revision: MutableIntState, value: Int)
//   private fun invitationGrantAllowed(canManage: Boolean, viewerRole: String?, viewerRights: HomeRights?, home: Home, invitation: HouseholdInvitation): Boolean
//   private fun choicesOf(choices: MutableState<List<PermChoice>>): List<PermChoice>
//   private fun phoneOf(phone: MutableState<String>): String
//   private fun languageOf(language: MutableState<String>): String
//   private fun setHeld(held: MutableState<HeldInvite?>, invite: HeldInvite?)
//   private fun pendingStampOf(pendingStamp: MutableState<InviteStamp?>): InviteStamp?
//   private fun setPendingStamp(pendingStamp: MutableState<InviteStamp?>, stamp: InviteStamp?)
//   private fun setProblem(problem: MutableIntState, value: Int)
//   private fun setProblemStamp(problemStamp: MutableState<InviteStamp?>, stamp: InviteStamp?)
//   private fun isBusy(busy: MutableState<Boolean>): Boolean
//   private fun setBusy(busy: MutableState<Boolean>, value: Boolean)
//   private fun currentStamp(role: JoinRole, language: MutableState<String>, choices: MutableState<List<PermChoice>>, phone: MutableState<String>): InviteStamp?
//   private fun allowedRights(viewerRole: String?, viewerRights: HomeRights?, body: InviteBody): Boolean
//   private fun refreshAuthority(isCurrentScope: () -> Boolean, model: FlowModel, revision: MutableIntState, status: Int)
internal fun createLink(
    isCurrentScope: () -> Boolean,
    role: JoinRole?,
    canManage: Boolean,
    home: Home,
    coroutine: CoroutineScope,
    busy: MutableState<Boolean>,
    language: MutableState<String>,
    choices: MutableState<List<PermChoice>>,
    phone: MutableState<String>,
    problem: MutableIntState,
    problemStamp: MutableState<InviteStamp?>,
    viewerRole: String?,
    viewerRights: HomeRights?,
    pendingStamp: MutableState<InviteStamp?>,
    model: FlowModel,
    scope: HomeMembersRequestScope,
    householdId: String,
    held: MutableState<HeldInvite?>,
    revision: MutableIntState
) {
    /** True while this pane's request scope is still current. */
    fun applies(): Boolean = isCurrentScope()

    /** Hands the failed request's status to [refreshAuthority]. */
    fun fallBack(status: Int) {
        refreshAuthority(isCurrentScope, model, revision, status)
    }

    // Nothing happens when the scope is stale or a request is already in flight.
    if (!(applies() && !isBusy(busy))) {
        return
    }
    val candidate = role ?: return
    val stamp = currentStamp(role = candidate, language, choices, phone) ?: return
    if (!canManage) {
        setProblem(problem, R.string.hh_perms_refused)
        setProblemStamp(problemStamp, stamp)
        return
    }
    // A blank phone is allowed, but a non-blank one must convert to E.164.
    if (phoneOf(phone).isNotBlank() && inviteePhoneE164(phoneOf(phone)) == null) {
        setProblem(problem, R.string.hh_phone_bad)
        setProblemStamp(problemStamp, stamp)
        return
    }
    val body = inviteBody(candidate, choicesOf(choices), AppLanguage.api(languageOf(language)), phoneOf(phone)).copy(homeId = home.id)
    /** The requested rights must be ones the viewer may grant. */
    val allowed = allowedRights(viewerRole, viewerRights, body)
    if (!allowed) {
        setProblem(problem, R.string.hh_perms_refused)
        setProblemStamp(problemStamp, stamp)
        return
    }
    // The stamp is recorded before launching so the reply and error handlers can tell whether this
    // request is still the pending one.
    setPendingStamp(pendingStamp, stamp)
    setBusy(busy, true)
    fun cleanup() {
        // A newer request may have replaced the pending stamp, so it is cleared only while it
        // still belongs to this request.
        if (applies() && pendingStampOf(pendingStamp) == stamp) {
            setPendingStamp(pendingStamp, null)
        }
        if (applies()) {
            setBusy(busy, false)
        }
    }
    coroutine.launch {
        setProblem(problem, 0)
        setProblemStamp(problemStamp, null)
        try {
            if (!applies()) {
                return@launch
            }
            val invite = withHomeMembersRequest(model.backend.ask, scope, isCurrentScope, { inviteMember(model, householdId, body) }
            )
            /** The reply is applied only while the scope is current, this request is still the
             * pending one and the form still matches what was sent. */
            if (!applies() || pendingStampOf(pendingStamp) != stamp || !inviteReplyApplies(stamp, currentStamp(candidate, language, choices, phone))) {
                return@launch
            }
            // The returned invitation is checked again: rights the viewer may not grant, or a
            // mismatch with the sent body, drop any held invite.
            if (!invitationGrantAllowed(canManage, viewerRole, viewerRights, home, invite) || !homeInvitationMatchesRequest(invite, body)) {
                setHeld(held, null)
                setProblem(problem, R.string.hh_perms_refused)
                setProblemStamp(problemStamp, stamp)
                return@launch
            }
            // An invitation with no shareable text counts as a failure.
            if (shareText(invite) == null) {
                setHeld(held, null)
                setProblem(problem, R.string.hh_no_link)
                setProblemStamp(problemStamp, stamp)
                return@launch
            }
            setHeld(held, HeldInvite(invite, stamp))
            revision.writeRevision(revision.readRevision() + 1)
        } catch (ex: CancellationException) {
            // Cancellation must be rethrown so the generic Exception branch below cannot swallow
            // it and show a send failure for a cancelled coroutine.
            throw ex
        } catch (ex: TikramApiException) {
            // The failure status is handed over before the scope check, so authority is refreshed
            // even for a superseded request.
            fallBack(ex.status)
            // Errors are shown only while this request is still pending; a superseded request
            // leaves the newer state alone.
            if (applies() && pendingStampOf(pendingStamp) == stamp) {
                setProblem(
                    problem,
                    when {
                        // 403, 409 and 422 read as a refusal, 404 and 501 as not ready, and any
                        // other status as a send failure.
                        ex.status == 403 || ex.status == 409 -> R.string.hh_perms_refused
                        ex.status == 422 && isPermissionRefusal(ex.code) -> R.string.hh_perms_refused
                        ex.status == 422 -> R.string.hh_perms_refused
                        ex.status == 404 || ex.status == 501 -> R.string.hh_not_ready
                        else -> R.string.hh_send_failed
                    }
                )
                setProblemStamp(problemStamp, stamp)
                setHeld(held, null)
            }
        } catch (ex: Exception) {
            if (applies() && pendingStampOf(pendingStamp) == stamp) {
                setProblem(problem, R.string.hh_send_failed)
                setProblemStamp(problemStamp, stamp)
                setHeld(held, null)
            }
        } finally {
            // This runs after success, early returns, errors and cancellation alike.
            cleanup()
        }
    }
}
