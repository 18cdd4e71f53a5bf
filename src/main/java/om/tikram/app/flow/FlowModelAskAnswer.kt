package om.tikram.app.flow

import java.util.UUID
import om.tikram.app.data.api.TikramApiException
import om.tikram.app.data.model.AskRequest
import om.tikram.app.data.model.CardAnswer

/**
 * Answers the question card [id] with the chip shown as [choice] (its label or its code); the
 * [dontKnow] label answers "don't know". The answer is kept in [FlowModel.answers], and the
 * assistant's next beat (a question, or the price) is taken in once its turn replies.
 */
fun FlowModel.answer(id: String, choice: String, dontKnow: String? = null) {
    if (dontKnow != null && choice == dontKnow) return dontKnow(id, choice)
    val chip = questions[id]?.chips?.firstOrNull { it.label == choice || it.code == choice }
    postCardAnswer(id, chip?.label ?: choice, CardAnswer(questionAskId = id, chips = listOf(chip?.code ?: choice)))
}

/** Answers the question card [id] with "don't know", shown as [label]. */
fun FlowModel.dontKnow(id: String, label: String) {
    postCardAnswer(id, label, CardAnswer(questionAskId = id, dontKnow = true))
}

/** Answers the question card [id] in the customer's own words; [onFailed] gives them back. */
fun FlowModel.answerText(id: String, text: String, onFailed: () -> Unit) {
    val thread = threadId ?: return
    val requestScope = currentPendingScope()
    val clientMessageId = UUID.randomUUID().toString()
    val previous = answers[id]
    answers[id] = text
    optimisticTexts = optimisticTexts + OptimisticText(clientMessageId, text, answerQuestionId = id)
    val action = beginTurnPendingAction()
    launchAction(onFail = {
        if (previous == null) answers.remove(id) else answers[id] = previous
        failOptimisticText(clientMessageId) { answerText(id, text, onFailed) }
        finishTurnPendingAction(action)
        onFailed()
    }) {
        val accepted = backend.ask.sendQuestionText(thread, id, text, clientMessageId, AskRequest(jobSpecId = specId))
        if (!pendingScopeIsCurrent(requestScope)) return@launchAction finishTurnPendingAction(action)
        awaitTurn(accepted.turnId, { pendingScopeIsCurrent(requestScope) }, action)
    }
}

/**
 * Posts [answer] to the question card [id], shown as [shown] while it is on its way. A failed
 * answer stays on the card, marked, until it is retried; [onFailed] runs when it fails.
 */
internal fun FlowModel.postCardAnswer(
    id: String,
    shown: String,
    answer: CardAnswer,
    onFailed: () -> Unit = {},
    clientMessageId: String = UUID.randomUUID().toString(),
) {
    val thread = threadId ?: return
    val requestScope = currentPendingScope()
    val previous = answers[id]
    answers[id] = shown
    optimisticCardAnswers = optimisticCardAnswers.filterNot { it.clientMessageId == clientMessageId } +
        OptimisticCardAnswer(id, shown, clientMessageId, requestScope, answer, thread)
    val action = beginTurnPendingAction()
    val fail = {
        // The answer did not go: the card is open again, and the answer can be sent again.
        if (previous == null) answers.remove(id) else answers[id] = previous
        updateOptimisticCardAnswer(clientMessageId) { it.copy(thinking = false, failed = true) }
        optimisticRetries[clientMessageId] = { postCardAnswer(id, shown, answer, onFailed, clientMessageId) }
        finishTurnPendingAction(action)
        onFailed()
    }
    launchAction(onFail = fail) {
        val accepted = try {
            backend.ask.answerCard(thread, answer, clientMessageId)
        } catch (e: TikramApiException) {
            if (!consentRequired(e) || !pendingScopeIsCurrent(requestScope)) throw e
            // Refused for the AI consent: the answer is held, to go out once the consent is given.
            pendingSend = PendingSend.Card(thread, answer, id, clientMessageId, requestScope)
            session.aiConsent = null
            consentAsk = true
            return@launchAction fail()
        }
        if (!pendingScopeIsCurrent(requestScope)) return@launchAction finishTurnPendingAction(action)
        // Taken: the thread shows the answer itself from now on.
        optimisticCardAnswers = optimisticCardAnswers.filterNot { it.clientMessageId == clientMessageId }
        awaitTurn(accepted.turnId, { pendingScopeIsCurrent(requestScope) }, action)
    }
}

/**
 * Acknowledges the safety card [safetyId]: the hold is released and the questions start. For
 * gas the valve question opens first, unless [valve] was already answered yes.
 */
fun FlowModel.ackSafety(safetyId: String?, gas: Boolean, valve: GasValveInThread?) {
    if (safetyId == null) return
    val requestScope = currentPendingScope()
    val requestSpec = specId.orEmpty()
    val locationEpoch = finalLocationEpoch
    val locationVersion = finalJobLocation.observedSpecVersion
    val attempt = FlowModel.SafetyAckAttempt(
        safetyId, threadId.orEmpty(), requestScope, requestSpec, locationEpoch, locationVersion,
    )
    val action = beginTurnPendingAction()
    launchAction(onFail = { finishTurnPendingAction(action) }) {
        // Recorded in safetyAcked and acceptedSafetyAcks only while the request is still current.
        var accepted = false
        acknowledgeSafetyAuth(
            requestScope, safetyId, attempt, { accepted = true }, requestSpec, locationEpoch, locationVersion,
        )
        if (!accepted) return@launchAction finishTurnPendingAction(action)
        gasValveGate = if (gas && valve?.answeredYes != true) GasValveGate.Asking else null
        localSafetyHold = false
        try {
            loadAskedQuestions { pendingScopeIsCurrent(requestScope) }
        } finally {
            finishTurnPendingAction(action)
        }
    }
}
