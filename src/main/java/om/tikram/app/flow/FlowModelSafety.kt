package om.tikram.app.flow

import kotlinx.coroutines.launch
import om.tikram.app.design.SafetyHazard

// The safety stop (ak-safety): leaving it, going on from it, the valve question on its card, and
// the earlier request whose gas hold holds a new one.

/** The built-in card of a safety [kind]; null where the server's card is drawn. */
internal fun hazard(kind: SafetyKind): SafetyHazard? = when (kind) {
    SafetyKind.Gas -> SafetyHazard.Gas
    SafetyKind.Fire -> SafetyHazard.Fire
    SafetyKind.Water -> SafetyHazard.WaterElectric
    SafetyKind.BiteSting -> SafetyHazard.BiteSting
    SafetyKind.Injury -> SafetyHazard.Injury
    SafetyKind.Other -> null
}

internal fun FlowModel.setShownSafetyCard(card: ShownSafetyCard?) {
    shownSafetyCard = card
}

/**
 * Leaves the safety stop: a local hold (a problem picked from the picker) gives up the ask and
 * goes [home]; otherwise [back].
 */
fun FlowModel.leaveSafety(back: () -> Unit, home: () -> Unit) {
    if (localSafetyHold) {
        releaseLocalSafetyHold()
        cancelDescribeEntry()
        home()
    } else {
        back()
    }
}

/**
 * The customer is safe: the card [safetyId] is acknowledged and the ask goes on. For gas with no
 * valve answer yet, the valve question is asked first.
 */
fun FlowModel.continueFromSafety(
    gas: Boolean,
    safetyId: String?,
    hasValve: Boolean,
    answeredYes: Boolean?,
    proceed: (String) -> Unit,
) {
    if (gas && answeredYes != true && gasValveGate != GasValveGate.Asking) {
        gasValveGate = GasValveGate.Asking
        gasValveReveal++
        return
    }
    ackSafety(safetyId, gas, if (hasValve) GasValveInThread(null, "", null, null, answeredYes) else null)
    proceed("ak-describe")
}

/** Answers the valve question [questionId] of the safety card with [label]. */
fun FlowModel.submitAnswer(questionId: String?, label: String, safetyId: String?) {
    if (questionId != null) answer(questionId, label)
    answerGasValve(gasValveIsYes(label) || questions[questionId]?.chips?.any { it.label == label && gasValveIsYes(it.code) } == true, safetyId) {}
}

/** Answers the valve question the card asked locally, with no question of the thread behind it. */
fun FlowModel.answerGasValveLocally(yes: Boolean, safetyId: String?) {
    answerGasValve(yes, safetyId) {}
    if (yes) ackSafety(safetyId, true, GasValveInThread(null, "", null, null, true))
}

/** The customer says the hazard is still there after the safety steps. */
fun FlowModel.markHazardUnresolved() {
    hazardUnresolved = true
}

// ── The earlier request's gas hold ──

/** The earlier-gas answer that failed, to be sent again. */
internal val FlowModel.earlierGasFailedAnswer: EarlierGasAnswer?
    get() = earlierGasAnswer?.takeIf { it.failed }

/** Whether [recovery] is still the Describe entry's hold. */
internal fun FlowModel.describeRecoveryCurrent(recovery: DescribeSafetyRecovery): Boolean =
    describeEntryRequired && describeRecoveryState == recovery

/** Opens the earlier request whose gas hold holds the Describe entry [recovery]. */
fun FlowModel.openEarlierGasRequest(recovery: DescribeSafetyRecovery.Hold, replace: (String) -> Unit) {
    val source = recovery.sourceThreadId ?: return
    earlierGasFailed = false
    scope.launch {
        try {
            openEarlierGasRequestBlock(recovery, source, replace)
        } catch (e: Exception) {
            if (e is kotlin.coroutines.cancellation.CancellationException) throw e
            if (describeRecoveryCurrent(recovery)) earlierGasFailed = true
        }
    }
}

/** Goes back from the earlier request to the held Describe entry. */
fun FlowModel.leaveEarlierGasRequest(replace: (String) -> Unit) {
    earlierGasState = null
    earlierGasBusy = false
    replace("ak-describe")
}

/** The customer is safe on the earlier request's gas card: it is acknowledged there. */
fun FlowModel.acknowledgeEarlierGasRequest() {
    val earlier = earlierGasState ?: return
    if (earlierGasBusy) return
    earlierGasBusy = true
    earlierGasFailed = false
    scope.launch {
        try {
            sendEarlierGasAck(earlier)
        } catch (e: Exception) {
            if (e is kotlin.coroutines.cancellation.CancellationException) throw e
            if (earlierGasState == earlier) earlierGasFailed = true
        } finally {
            if (earlierGasState == earlier) earlierGasBusy = false
        }
    }
}

/** The customer shut the valve after saying it was open: the question is answered again. */
fun FlowModel.reopenEarlierGasQuestion() {
    earlierGasReopened = true
    earlierGasUnsafe = false
    earlierGasDontKnow = false
}

/** Answers the earlier request's valve question [questionId] with [code]. */
fun FlowModel.answerEarlierGasQuestion(questionId: String, code: String, go: (String) -> Unit) {
    val earlier = earlierGasState ?: return
    if (earlierGasBusy) return
    val attempt = earlierGasAnswer?.takeIf { it.questionId == questionId && it.code == code }?.copy(failed = false)
        ?: EarlierGasAnswer(questionId, code, om.tikram.app.data.repo.newId())
    earlierGasAnswer = attempt
    earlierGasBusy = true
    earlierGasFailed = false
    scope.launch {
        try {
            answerEarlierGasQuestionRequest(earlier, questionId, code, attempt, go)
        } catch (e: Exception) {
            if (e is kotlin.coroutines.cancellation.CancellationException) throw e
            if (earlierGasState == earlier) {
                earlierGasAnswer = attempt.copy(failed = true)
                earlierGasFailed = true
            }
        } finally {
            if (earlierGasState == earlier) earlierGasBusy = false
        }
    }
}

/** Reads the earlier request's valve question [id]. */
fun FlowModel.loadEarlierGasQuestion(id: String) {
    val earlier = earlierGasState ?: return
    launchAction(onFail = { if (earlierGasState == earlier) earlierGasFailed = true }) {
        loadEarlierGasQuestion(earlier, id)
    }
}

/** The server holds a "yes" for the earlier request's valve: the held entry goes on. */
fun FlowModel.finishEarlierGasAfterServerYes(questionId: String, go: (String) -> Unit) {
    val earlier = earlierGasState ?: return
    earlierGasFailed = false
    scope.launch {
        try {
            recoverEarlierGas(earlier, questionId, go)
        } catch (e: Exception) {
            if (e is kotlin.coroutines.cancellation.CancellationException) throw e
            if (earlierGasState == earlier) earlierGasFailed = true
        }
    }
}

/** Finishes the earlier request's gas hold after a "yes"; false when it is no longer current. */
internal suspend fun FlowModel.completeEarlierGasAfterServerYes(
    earlier: EarlierGasRecovery,
    questionId: String,
    go: (String) -> Unit,
): Boolean {
    if (earlierGasState != earlier) return false
    finishEarlierGasAfterServerYes(earlier, questionId, go)
    return true
}

/**
 * The earlier request's valve is shut: its hold no longer holds the new request, whose entry goes
 * on from where it stopped.
 */
internal fun FlowModel.finishEarlierGasRequest(earlier: EarlierGasRecovery, questionId: String, go: (String) -> Unit) {
    if (earlierGasState != earlier) return
    earlierGasCompletedQuestions = earlierGasCompletedQuestions + questionId
    earlierGasState = null
    if (describeRecoveryState == earlier.hold) {
        describeRecoveryState = null
        releaseLocalSafetyHold()
        gasValveGate = null
        startDescribeQuestions()
    }
    go("ak-describe")
}
