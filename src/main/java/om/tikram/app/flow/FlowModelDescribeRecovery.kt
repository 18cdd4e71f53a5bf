package om.tikram.app.flow

import kotlinx.coroutines.launch
import om.tikram.app.data.model.CardAnswer
import om.tikram.app.data.model.Message

// The safety hold the server puts on the Describe entry, the gas valve question of a gas hold,
// and the earlier request a gas hold was first raised in.

/** The gas safety event [eventId] was acknowledged on this device for the thread [threadId]. */
fun FlowModel.acceptedGasAckForDescribe(eventId: String, threadId: String?): Boolean =
    threadId != null && acceptedSafetyAcks[eventId]?.threadId == threadId

/** A held Describe entry may be returned to: its gas event [eventId] was acknowledged. */
fun FlowModel.acceptedGasAckForHeldDescribeReturn(eventId: String, threadId: String?): Boolean =
    describeEntryRequired && acceptedGasAckForDescribe(eventId, threadId)

/** Whether the held gas recovery may be checked with the server again now. */
fun FlowModel.canRecheckDescribeRecoveryGasHold(): Boolean =
    describeRecoveryState is DescribeSafetyRecovery.Hold && !describeRecoveryBusy && !describeEntryStarting

/** Whether [recovery] is still the hold on screen, in the request scope it was acknowledged in. */
internal fun FlowModel.isDescribeSafetyRecoveryCurrent(
    recovery: DescribeSafetyRecovery.Hold,
    requestScope: PendingSend.Scope,
    requestSpec: String,
    locationEpoch: Long,
    locationVersion: Int?,
): Boolean = describeRecoveryState == recovery && pendingScopeIsCurrent(requestScope) && requestSpec == specId.orEmpty()

internal fun FlowModel.releaseLocalSafetyHold() {
    localSafetyHold = false
}

/** The valve question a "yes" is owed to, once it is open in [messages] and not answered yet. */
fun FlowModel.owedGasValveQuestion(messages: List<Message>): String? {
    val owed = owedGasValveYes ?: return null
    if (owed.threadId != threadId) return null
    val valve = gasValveForRecovery(messages, owed.eventId, questions, answers) ?: return null
    return valve.questionId?.takeIf { valve.answeredYes == null && it !in answers }
}

/** Answers the valve question [questionId] with the "yes" that was owed to it. */
fun FlowModel.deliverOwedGasValveYes(questionId: String) {
    val owed = owedGasValveYes ?: return
    owedGasValveYes = null
    answer(questionId, owed.label)
}

/**
 * The customer answered whether the gas valve is shut ([gate]). Shut: the gate opens, the airing
 * note shows and [proceed] moves on to the questions; a [yesLabel] is owed to the valve question
 * once the thread asks it. Not shut: the gate stays closed as unsafe and the hazard stays.
 */
fun FlowModel.answerGasValve(
    gate: Boolean,
    safetyId: String?,
    yesLabel: String? = null,
    proceed: (String) -> Unit,
) {
    if (gate) {
        gasValveGate = null
        gasAiringNote = true
        hazardUnresolved = false
        val thread = threadId
        if (yesLabel != null && safetyId != null && thread != null) {
            owedGasValveYes = OwedGasValveYes(thread, safetyId, yesLabel)
        }
        proceed("ak-understand")
    } else {
        gasValveGate = GasValveGate.Unsafe
        gasAiringNote = false
        hazardUnresolved = true
    }
}

/** Reads the valve question of the prestart gas card, once its gas hold was acknowledged. */
fun FlowModel.loadPrestartGasQuestion(eventId: String, questionId: String) {
    val requestScope = currentPendingScope()
    val source = threadId ?: return
    launchAction {
        val before = questions[questionId]
        loadPrestartGasQuestionCheck(questionId, requestScope, eventId, source)
        if (questions[questionId] !== before) describeSafetyRecoveryReveal++
    }
}

/** The customer shut the valve after saying it was open: the question is asked again. */
fun FlowModel.reopenPrestartGasValve(eventId: String) {
    if (!acceptedGasAckForDescribe(eventId, threadId)) return
    gasValveGate = GasValveGate.Asking
    describeRecoveryGasReopened = true
}

/** Answers the prestart valve question [questionId] with [code]; [label] is the words shown. */
fun FlowModel.answerPrestartGasValve(eventId: String, questionId: String, code: String, label: String? = null) {
    if (!acceptedGasAckForDescribe(eventId, threadId)) return
    val chip = questions[questionId]?.chips?.firstOrNull { it.code == code }
    val shown = label ?: chip?.label ?: code
    if (code == "dont_know") {
        postCardAnswer(questionId, shown, CardAnswer(questionAskId = questionId, dontKnow = true))
    } else {
        postCardAnswer(questionId, shown, CardAnswer(questionAskId = questionId, chips = listOf(chip?.code ?: code)))
    }
    if (gasValveIsYes(code)) answerGasValve(true, eventId) {} else answerGasValve(false, eventId) {}
}

/**
 * The customer is safe to go on from the held Describe entry: the hold is acknowledged. For gas
 * the valve question comes first; otherwise the hold is released and the questions start.
 */
fun FlowModel.continueDescribeRecoverySafety(gas: Boolean, gasValve: GasValveInThread?, serverValve: GasValveInThread?) {
    val recovery = describeRecoveryState as? DescribeSafetyRecovery.Hold ?: return
    if (describeRecoveryBusy) return
    // A valve the server already knows to be shut needs no question: the questions start.
    if (gas && describeRecoveryGasAcked && (serverValve?.answeredYes == true || gasValve?.answeredYes == true)) {
        describeRecoveryState = null
        releaseLocalSafetyHold()
        gasValveGate = null
        startDescribeQuestions()
        return
    }
    val requestScope = currentPendingScope()
    describeRecoveryBusy = true
    describeRecoveryFailure = false
    scope.launch {
        try {
            sendDescribeSafetyRecoveryAck(recovery, requestScope, specId.orEmpty(), 0L, null, gas)
        } catch (e: Exception) {
            if (e is kotlin.coroutines.cancellation.CancellationException) throw e
            if (describeRecoveryState == recovery) describeRecoveryFailure = true
        } finally {
            if (describeRecoveryState == recovery) describeRecoveryBusy = false
        }
    }
}

/** Answers the valve question of the held gas recovery: shut ([yes]) or not. */
fun FlowModel.answerDescribeRecoveryGasValve(
    yes: Boolean,
    valve: GasValveInThread?,
    dontKnow: Boolean = false,
    label: String? = null,
) {
    val recovery = describeRecoveryState as? DescribeSafetyRecovery.Hold ?: return
    describeRecoveryGasDontKnow = dontKnow
    val questionId = valve?.questionId
    if (questionId != null) {
        val shown = label ?: (if (yes) valve.yesLabel else valve.noLabel) ?: if (yes) "yes" else "no"
        if (dontKnow) dontKnow(questionId, shown) else answer(questionId, shown)
    }
    if (yes) {
        answerGasValve(true, recovery.eventId) {}
        describeRecoveryState = null
        releaseLocalSafetyHold()
        startDescribeQuestions()
    } else {
        answerGasValve(false, recovery.eventId) {}
    }
}

/** Reads the valve question of the held gas recovery. */
fun FlowModel.loadDescribeRecoveryGasQuestion(questionId: String) {
    val recovery = describeRecoveryState as? DescribeSafetyRecovery.Hold ?: return
    launchAction(onFail = { if (describeRecoveryState == recovery) describeRecoveryFailure = true }) {
        loadDescribeRecoveryGasQuestion(recovery, questionId)
        if (describeRecoveryState == recovery && questionId in questions) describeSafetyRecoveryReveal++
    }
}

/** Checks the held gas hold with the server again: the thread's pinned event may have been resolved. */
fun FlowModel.recheckDescribeRecoveryGasHold() {
    val recovery = describeRecoveryState as? DescribeSafetyRecovery.Hold ?: return
    if (!canRecheckDescribeRecoveryGasHold()) return
    describeRecoveryBusy = true
    describeRecoveryFailure = false
    launchAction(onFail = {
        if (describeRecoveryState == recovery) {
            describeRecoveryFailure = true
            describeRecoveryBusy = false
        }
    }) {
        val thread = backend.ask.thread(recovery.threadId)
        if (describeRecoveryState != recovery) return@launchAction
        describeRecoveryBusy = false
        if (thread.pinnedSafetyEvent?.id != recovery.eventId) {
            // The hold is gone: the entry goes on.
            describeRecoveryState = null
            releaseLocalSafetyHold()
            startDescribeQuestions()
        } else {
            describeRecoveryGasReopened = false
            reloadTick++
        }
    }
}

/** The gas hold came from a request whose thread cannot be read: it is checked again. */
fun FlowModel.checkInheritedGasHoldAgain() {
    reloadTick++
    recheckDescribeRecoveryGasHold()
}

/** Opens the earlier request whose gas hold holds this entry, to answer it there. */
fun FlowModel.loadEarlierGasRecovery(recovery: DescribeSafetyRecovery.Hold, replace: (String) -> Unit) =
    openEarlierGasRequest(recovery, replace)

/** Answers the safety question that holds the Describe entry with the chip [label]. */
fun FlowModel.sendDescribeRecoveryQuestion(recovery: DescribeSafetyRecovery.Question, label: String) {
    if (describeRecoveryState != recovery) return
    answer(recovery.questionAskId, label)
    describeRecoveryState = null
    startDescribeQuestions()
}

/** Answers the safety question [questionId] that holds the Describe entry with the chips [codes]. */
fun FlowModel.answerDescribeRecoveryAskCodes(questionId: String, codes: List<String>) {
    val recovery = describeRecoveryState as? DescribeSafetyRecovery.Question ?: return
    if (recovery.questionAskId != questionId) return
    answerMulti(questionId, codes)
    describeRecoveryState = null
    startDescribeQuestions()
}

/** Reads the safety question that holds the Describe entry (again, after a failed read). */
fun FlowModel.retryDescribeRecoveryQuestion() {
    val recovery = describeRecoveryState as? DescribeSafetyRecovery.Question ?: return
    describeRecoveryFailure = false
    launchAction(onFail = { if (describeRecoveryState == recovery) describeRecoveryFailure = true }) {
        loadDescribeRecoveryQuestion(recovery)
        describeSafetyRecoveryReveal++
    }
}

// ── The home a request is for ──

fun FlowModel.selectRequestHomeChoice(homeId: String) {
    requestHomeChoiceSelectedHomeId = homeId
    requestHomeChoiceRetryReady = true
}

/** The chosen home holds the request: its thread is opened there. */
fun FlowModel.confirmRequestHomeChoice() {
    val homeId = requestHomeChoiceSelectedHomeId ?: return
    requestThreadHomeId = homeId
    requestHomeChoiceVisible = false
    requestHomeChoiceRetryReady = false
    ensureThread()
}

fun FlowModel.dismissRequestHomeChoice() {
    requestHomeChoiceVisible = false
    requestHomeChoiceSelectedHomeId = null
    requestHomeChoiceRetryReady = false
}

/** Reads the homes the request could be for again. */
fun FlowModel.retryRequestHomeChoice() {
    requestHomeChoiceHasError = false
    launchAction(onFail = { requestHomeChoiceHasError = true }) {
        requestHomeChoiceHomes = backend.home.household()?.homes.orEmpty()
    }
}
