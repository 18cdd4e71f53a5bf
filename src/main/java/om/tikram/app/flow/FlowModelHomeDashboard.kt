package om.tikram.app.flow

import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.launch
import om.tikram.app.data.model.PinResetAlert
import om.tikram.app.design.NavTab
import om.tikram.app.feature.onboarding.PinResetRules
import om.tikram.app.feature.onboarding.PinResetServer

/** Opens a customer tab: Ask is the home itself, the others open over it. */
fun FlowModel.openTab(tab: NavTab, go: (String) -> Unit, root: (String) -> Unit) {
    when (tab) {
        NavTab.Ask -> root(homeRoute())
        NavTab.Jobs -> go("rn-jobs")
        NavTab.Bayti -> go("by-home")
        NavTab.Me -> go("rn-me")
    }
}

/**
 * A finished PIN reset of this account the server still holds: its ticket is read so the home can
 * show the alert, and "it was me" acknowledges it ([acknowledgePinReset]).
 */
fun FlowModel.noticeHeldReset(alert: PinResetAlert?) {
    if (alert == null) return
    scope.launch {
        try {
            pinResetTicket = backend.pinResets.get(alert.resetId)
            pinResetGate = PinResetRules.noteServer(pinResetGate, PinResetServer.Told).copy(alertPending = true)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // The alert comes back with the next profile read.
        }
    }
}

/** Reads the PIN resets awaiting this owner; a failed read keeps the last list (the home polls). */
suspend fun FlowModel.refreshPinResetApprovals() {
    try {
        pinResetApprovals = backend.pinResets.approvals()
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
    }
}

/** Reads the staff phone moves awaiting this household; a failed read keeps the last list. */
suspend fun FlowModel.refreshStaffPhoneApprovals() {
    try {
        staffPhoneApprovals = backend.session.staffPhoneApprovals()
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
    }
}

/** Approves or denies a contact's PIN reset, then reads the list again. */
fun FlowModel.decidePinResetApproval(id: String, approve: Boolean) {
    if (pinResetApprovalBusy != null) return
    pinResetApprovalBusy = id
    launchAction(onFail = { pinResetApprovalBusy = null }) {
        backend.pinResets.decide(id, approve)
        refreshPinResetApprovals()
        pinResetApprovalBusy = null
    }
}

/** Allows or refuses a staff member's move to a new phone, then reads the list again. */
fun FlowModel.decideStaffPhone(id: String, allow: Boolean) {
    if (staffPhoneApprovalBusy != null) return
    staffPhoneApprovalBusy = id
    launchAction(onFail = { staffPhoneApprovalBusy = null }) {
        backend.session.decideDeviceReplacement(id, allow)
        refreshStaffPhoneApprovals()
        staffPhoneApprovalBusy = null
    }
}
