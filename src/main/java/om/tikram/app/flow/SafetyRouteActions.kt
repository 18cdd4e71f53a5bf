/*
 * Turns actions on the safety route's card into FlowModel calls. The helpers that answer the gas
 * valve question first answer any open server question in the thread, then report the gate choice
 * through answerGasValve. valveOnCard decides where the valve question is shown, and
 * safetyCardToKeep decides whether a stored card is kept.
 */
package om.tikram.app.flow

import androidx.compose.runtime.State
import om.tikram.app.data.model.ChatThread
import om.tikram.app.data.repo.Remote

// Reads the current thread state of the safety route.
private fun safetyThread(threadDelegate: State<Remote<ChatThread>>): Remote<ChatThread> =
    threadDelegate.value

private fun saveShownSafetyCard(
    model: FlowModel,
    keepThread: String?,
    safetyId: String?,
    serverClass: String?,
    freshTitle: String?,
    freshSub: String?,
    freshSteps: List<String>?,
    freshHint: String?,
){
    // The `return` inside the argument list skips the whole save when keepThread is null, and null
    // steps are stored as an empty list.
    model.setShownSafetyCard(ShownSafetyCard(
        threadId = keepThread ?: return,
        safetyId = safetyId,
        safetyClass = serverClass,
        title = freshTitle,
        sub = freshSub,
        steps = freshSteps.orEmpty(),
        circuitHint = freshHint,
    ))
}

private fun leaveSafetyOrDescribe(
    inlineHeldEvent: Boolean,
    returnToHeldDescribe: Boolean,
    replace: (String) -> Unit,
    model: FlowModel,
    back: () -> Unit,
    home: () -> Unit,
){
    // Either flag sends the user back to "ak-describe" through replace instead of leaving the
    // safety route through the model.
    if (inlineHeldEvent || returnToHeldDescribe) {
        replace("ak-describe")
    } else {
        model.leaveSafety(back = back, home = home)
    }
}

private fun continueAfterSafety(
    model: FlowModel,
    gas: Boolean,
    safetyId: String?,
    valve: GasValveInThread?,
    replace: (String) -> Unit,
){
    model.continueFromSafety(
        gas = gas,
        safetyId = safetyId,
        hasValve = valve != null,
        answeredYes = valve?.answeredYes,
        proceed = replace,
    )
}

private fun answerValveYes(
    valve: GasValveInThread?,
    model: FlowModel,
    valveYes: String,
    safetyId: String?,
    replace: (String) -> Unit,
){
    val qid = valve?.questionId
    // An unanswered server question is answered in the thread first.
    val prefill = valve != null && qid != null && valve?.answeredYes == null
    // qid!! cannot fail here because prefill already checked qid, and the server's own yes label
    // wins over the local text.
    if (prefill) model.answer(qid!!, valve?.yesLabel ?: valveYes)
    model.answerGasValve(
        gate = true,
        safetyId = safetyId,
        yesLabel = if (prefill) null else valveYes,
        proceed = replace,
    )
}

private fun answerValveNo(
    valve: GasValveInThread?,
    model: FlowModel,
    valveNo: String,
    safetyId: String?,
    replace: (String) -> Unit,
){
    val qid = valve?.questionId
    val prefill = valve != null && qid != null && valve?.answeredYes == null
    if (prefill) model.answer(qid!!, valve?.noLabel ?: valveNo)
    model.answerGasValve(
        gate = false,
        safetyId = safetyId,
        proceed = replace,
    )
}

internal fun valveOnCard(
    gas: Boolean,
    gate: GasValveGate?,
    valve: GasValveInThread?,
): ValveOnCard = when {
    // Checked in order: with gas true and gate Asking, an open server question gives Server, a
    // null valve or answeredYes false gives Local, and answeredYes true gives None.
    !gas || gate != GasValveGate.Asking -> ValveOnCard.None
    valve?.answeredYes == true -> ValveOnCard.None
    valve != null && valve.questionId != null && valve.answeredYes == null -> ValveOnCard.Server
    else -> ValveOnCard.Local
}

internal fun safetyCardToKeep(
    shown: ShownSafetyCard?,
    threadId: String?,
    hasCard: Boolean,
    hasEvent: Boolean,
    fromPicker: Boolean,
): ShownSafetyCard? {
    val s = shown ?: return null
    // A stored card for thread "t2" is dropped when the current threadId is "t1".
    return if (!hasCard && !hasEvent && !fromPicker && threadId != null && s.threadId == threadId) s else null
}
