package om.tikram.app.flow

import kotlin.coroutines.cancellation.CancellationException
import om.tikram.app.data.model.HomeHistoryLook
import om.tikram.app.data.net.AuthIdentityChangedException

// The household's history shown with a diagnosis: what was done here before for the same job,
// whether it is earlier than usual, and the summary the customer lets the pro see. Each answer is
// sent under the saved-homes authority it was given in; a reply for another household or after a
// context change is dropped.

/** Reads the history for the diagnosis of [specId] in [householdId]. */
fun FlowModel.loadHomeHistory(specId: String, householdId: String, category: String?, leaf: String?) {
    val authority = currentSavedHomesAuthority()?.takeIf { it.householdId == householdId } ?: return
    launchAction {
        val look = loadHomeHistoryLookAuth(authority, specId, householdId, category.orEmpty(), leaf.orEmpty())
        if (currentSavedHomesAuthority() == authority) homeHistory = look
    }
}

/** Sends one history answer for [specId]; one at a time, the reply replaces the shown history. */
private fun FlowModel.postHomeHistory(householdId: String, call: suspend () -> HomeHistoryLook) {
    if (homeHistoryBusy) return
    val authority = currentSavedHomesAuthority()?.takeIf { it.householdId == householdId } ?: return
    val current = { currentSavedHomesAuthority() == authority }
    homeHistoryBusy = true
    launchAction(onFail = { if (current()) homeHistoryBusy = false }) {
        try {
            val look = PostHistoryLook(this@postHomeHistory, authority, current, call, householdId)()
            if (current()) homeHistory = look
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: AuthIdentityChangedException) {
            // The household changed, or its setting became Never: nothing is shown or sent.
        } finally {
            if (current()) homeHistoryBusy = false
        }
    }
}

/** Yes, use the history; [damageNote] is what the customer says was damaged, if anything. */
fun FlowModel.optInHomeHistory(specId: String, householdId: String, damageNote: String?) =
    postHomeHistory(householdId) { backend.ask.decideHomeHistory(specId, householdId, true, damageNote) }

/** No, leave the history out of this job. */
fun FlowModel.declineHomeHistory(specId: String, householdId: String) =
    postHomeHistory(householdId) { backend.ask.decideHomeHistory(specId, householdId, false, null) }

/** The early repeat's question answered: go on with the history, with the damage note if given. */
fun FlowModel.continueHomeHistoryEarly(specId: String, householdId: String, damageNote: String?) =
    postHomeHistory(householdId) { backend.ask.decideHomeHistory(specId, householdId, true, damageNote) }

/** Adds [summary] to the job as the history the pro sees. */
fun FlowModel.approveHomeHistory(specId: String, householdId: String, summary: String) =
    postHomeHistory(householdId) { backend.ask.approveHomeHistory(specId, householdId, true, summary) }

/** Leaves the drafted summary out. */
fun FlowModel.skipHomeHistory(specId: String, householdId: String) =
    postHomeHistory(householdId) { backend.ask.approveHomeHistory(specId, householdId, false, "") }

/** Whether the same pro should come back ([revisit]) or a new round be started. */
fun FlowModel.chooseHomeHistoryRevisit(specId: String, householdId: String, revisit: Boolean) =
    postHomeHistory(householdId) { backend.ask.revisitHomeHistory(specId, householdId, revisit) }
