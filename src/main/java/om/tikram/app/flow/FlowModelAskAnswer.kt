package om.tikram.app.flow

import java.util.UUID
import om.tikram.app.data.model.CardAnswer

/**
 * Answers the question card [id] with the chip shown as [choice] (its label or its code); the
 * [dontKnow] label answers "don't know". The answer is kept in [FlowModel.answers], and the
 * assistant's next beat (a question, or the price) is taken in once its turn replies.
 */
fun FlowModel.answer(id: String, choice: String, dontKnow: String? = null) {
    if (dontKnow != null && choice == dontKnow) return dontKnow(id, choice)
    val chip = questions[id]?.chips?.firstOrNull { it.label == choice || it.code == choice }
    postAnswer(id, chip?.label ?: choice, CardAnswer(questionAskId = id, chips = listOf(chip?.code ?: choice)))
}

/** Answers the question card [id] with "don't know", shown as [label]. */
fun FlowModel.dontKnow(id: String, label: String) {
    postAnswer(id, label, CardAnswer(questionAskId = id, dontKnow = true))
}

private fun FlowModel.postAnswer(id: String, shown: String, answer: CardAnswer) {
    val thread = threadId ?: return
    val requestScope = currentPendingScope()
    val previous = answers[id]
    answers[id] = shown
    val action = beginTurnPendingAction()
    launchAction(onFail = {
        // The answer did not go: the card is open again.
        if (previous == null) answers.remove(id) else answers[id] = previous
        finishTurnPendingAction(action)
    }) {
        val accepted = backend.ask.answerCard(thread, answer, UUID.randomUUID().toString())
        if (!pendingScopeIsCurrent(requestScope)) return@launchAction finishTurnPendingAction(action)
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
    val action = beginTurnPendingAction()
    launchAction(onFail = { finishTurnPendingAction(action) }) {
        backend.ask.ackSafety(safetyId, "safe_continue")
        if (!pendingScopeIsCurrent(requestScope)) return@launchAction finishTurnPendingAction(action)
        if (safetyId !in safetyAcked) safetyAcked.add(safetyId)
        gasValveGate = if (gas && valve?.answeredYes != true) GasValveGate.Asking else null
        localSafetyHold = false
        try {
            loadAskedQuestions { pendingScopeIsCurrent(requestScope) }
        } finally {
            finishTurnPendingAction(action)
        }
    }
}
