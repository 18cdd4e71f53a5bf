/*
 * Sends a queued text or card answer again inside its scope's request context, then waits for the
 * turn the server returns. Results go back to the caller through the Ref holders: two acceptance
 * flags, the accepted card, a row id and a settle callback that may run later. The pending scope
 * is checked again after each send call, before any local state is changed.
 */
package om.tikram.app.flow

import kotlin.jvm.internal.Ref

private suspend fun FlowModel.resendAfterConsentRequest(
    pending: PendingSend,
    messageAccepted: Ref.BooleanRef,
    crossKindAccepted: Ref.BooleanRef,
    activeCard: Ref.ObjectRef<PendingSend.Card?>,
    canonicalCheckId: Ref.ObjectRef<String?>,
    lateRow: Ref.ObjectRef<String?>,
    lateSettle: Ref.ObjectRef<((String?) -> Unit)?>,
    pendingAction: Long,
) {
    val contextKey = pending.scope.contextKey
    backend.ask.withRequestContext(contextKey) {
        requirePendingScope(pending.scope)
        val r =
            when (pending) {
                is PendingSend.Text ->
                    run {
                        val r =
                            if (pending.answerQuestionId != null) {
                                backend.ask.sendQuestionText(
                                    pending.threadId,
                                    pending.answerQuestionId,
                                    pending.text,
                                    pending.clientMessageId,
                                    pending.request,
                                )
                            } else {
                                backend.ask.sendText(
                                    pending.threadId,
                                    pending.text,
                                    pending.mediaIds,
                                    pending.mediaKind,
                                    pending.clientMessageId,
                                    pending.request,
                                )
                            }
                        requirePendingScope(pending.scope)
                        acceptedFreshRequest(pending.request)
                        // A null message in the response leaves photoSentAt null; text without
                        // media leaves it unchanged.
                        if (pending.mediaIds.isNotEmpty()) photoSentAt = r.message?.sentAt
                        // Stage the optimistic bubble only when the send keeps one.
                        if (keepsTextBubble(pending)) {
                            stageOptimistic(pending.clientMessageId, pending.text, pending.answerQuestionId)
                        }
                        r
                    }
                is PendingSend.Card ->
                    run {
                        val r = backend.ask.answerCard(pending.threadId, pending.answer, pending.clientMessageId)
                        requirePendingScope(pending.scope)
                        r
                    }
            }
        // Set only after the send and the scope check both return, so a false value tells the
        // caller the send itself did not go through.
        messageAccepted.element = true
        if (pending is PendingSend.Text) {
            reconcileQuestionAcceptance(
                pending.answerQuestionId,
                pending.clientMessageId,
                r,
            )
        }
        if (pending is PendingSend.Card) {
            // When the server accepted a different answer kind, its message client id becomes the
            // row that is checked later; otherwise canonicalCheckId keeps the caller's value.
            crossKindAccepted.element = acceptedOtherAnswerKind(pending, r)
            val accepted = canonicalCardAnswer(pending, r)
            activeCard.element = accepted
            if (crossKindAccepted.element) canonicalCheckId.element = r.message?.clientMessageId
        }

        // Short-circuits to false for text sends, so acceptedHeldGasNo is only consulted for
        // cards.
        val canonicalGasNo =
            pending is PendingSend.Card &&
                acceptedHeldGasNo(pending.questionId, pending.threadId, r.message)
        if (pending is PendingSend.Card) {
            val settledCard = activeCard.element!!
            // The card's own row is tracked unless the server accepted another kind, in which case
            // the canonical row is tracked instead.
            lateRow.element = if (crossKindAccepted.element) canonicalCheckId.element else settledCard.clientMessageId
            // Clears the sending flags on the optimistic card, and drops pendingSend only if it
            // still names this same card, so a newer send is kept.
            lateSettle.element = { t2 ->
                if (crossKindAccepted.element) finishCanonicalAnswerCheck(canonicalCheckId.element, false)
                updateOptimisticCardAnswer(settledCard.clientMessageId) { it.copy(sending = false, awaitingTurn = false) }
                if ((pendingSend as? PendingSend.Card)?.clientMessageId == settledCard.clientMessageId) pendingSend = null
                completeDescribeRecoveryAfterAnswer(settledCard.questionId, settledCard.threadId, t2, r.message)
            }
        }

        // The wait is tied to pendingAction, and acceptance is settled during the wait only for
        // cards without a held answer.
        val t = awaitTurn(
            r.turnId,
            pendingScopeCurrent = { pendingScopeIsCurrent(pending.scope) },
            generation = pendingAction,
            settleAccepted = pending is PendingSend.Card && !canonicalGasNo,
        )
        // If the scope changed during the wait, the callback is not run here but stays in
        // lateSettle for the caller.
        if (pending is PendingSend.Card && pendingScopeIsCurrent(pending.scope)) {
            lateSettle.element!!(t)
        }
    }
}
