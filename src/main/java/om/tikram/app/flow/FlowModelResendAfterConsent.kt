package om.tikram.app.flow

import kotlinx.coroutines.launch

/**
 * The AI consent was given: the send it refused ([FlowModel.pendingSend]) goes out once more
 * (a held card answer through [resendCardAnswerAfterConsent]),
 * with the same thread, words, uploaded media and client id, while the scope it was made in holds.
 * A second refusal holds it again.
 */
fun FlowModel.resendAfterConsent() {
    (pendingSend as? PendingSend.Card)?.let { return resendCardAnswerAfterConsent(it) }
    val held = pendingSend as? PendingSend.Text ?: return
    pendingSend = null
    if (!pendingScopeIsCurrent(held.scope)) return
    // The row marked failed shows as sending again; its own retry is no longer needed.
    optimisticRetries.remove(held.clientMessageId)
    optimisticTexts = optimisticTexts.map { if (it.clientMessageId == held.clientMessageId) it.copy(failed = false) else it }
    val askIdentity = currentAskIdentity()
    val pendingAction = beginTurnPendingAction()
    scope.launch {
        runActAskWithErrorHandling(
            block = {
                backend.ask.withRequestContext(held.scope.contextKey) {
                    val sent = backend.ask.sendText(
                        held.threadId, held.text, held.mediaIds, held.mediaKind, held.clientMessageId, held.request,
                    )
                    requirePendingScope(held.scope)
                    acceptedFreshRequest(held.request)
                    awaitTurn(sent.turnId, { askIdentity == currentAskIdentity() }, pendingAction)
                }
            },
            isCurrent = { pendingScopeIsCurrent(held.scope) },
            onError = { error ->
                if (consentRequired(error)) pendingSend = held
                if (held.text.isNotBlank()) {
                    failOptimisticText(held.clientMessageId) {
                        pendingSend = held
                        resendAfterConsent()
                    }
                }
            },
            inline = false,
            suppressInlineError = { false },
            turnAction = pendingAction,
        )
    }
}

/**
 * The card answer the AI consent refused goes out again under its client id, shown as the row
 * that failed; a second refusal holds it again.
 */
private fun FlowModel.resendCardAnswerAfterConsent(held: PendingSend.Card) {
    pendingSend = null
    if (!pendingScopeIsCurrent(held.scope)) return
    optimisticRetries.remove(held.clientMessageId)
    val shown = optimisticCardAnswers.lastOrNull { it.clientMessageId == held.clientMessageId }?.label
        ?: held.answer.chips?.joinToString(", ").orEmpty()
    postCardAnswer(held.questionId, shown, held.answer, clientMessageId = held.clientMessageId)
}

/** The AI consent was given: the Describe entry's submit it refused starts again. */
fun FlowModel.resumeDescribeAfterConsent() {
    if (!describeHeldConsentPending) return
    describeHeldConsentPending = false
    startDescribeQuestions()
}
