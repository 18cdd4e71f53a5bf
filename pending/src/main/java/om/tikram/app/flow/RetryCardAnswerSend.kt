/*
 * Replays one optimistic card answer by resolving a thread, recording the card as the pending
 * send, posting the answer, and waiting for the answer's turn before settling the row. Results go
 * into the caller's Ref holders, so the caller can see how far the replay got and can invoke the
 * stored settle callback itself.
 */
package om.tikram.app.flow

import java.io.IOException

import kotlin.jvm.internal.Ref

/** Replay one optimistic card answer inside the context that owns it. */
internal class RetryCardAnswerSend(
    private val model: FlowModel,
    private val row: OptimisticCardAnswer,
    private val thread: Ref.ObjectRef<String?>,
    private val pending: Ref.ObjectRef<PendingSend.Card?>,
    private val activeCard: Ref.ObjectRef<PendingSend.Card?>,
    private val crossKindAccepted: Ref.BooleanRef,
    private val canonicalCheckId: Ref.ObjectRef<String?>,
    private val lateRow: Ref.ObjectRef<String?>,
    private val lateSettle: Ref.ObjectRef<((String?) -> Unit)?>,
    private val pendingAction: Long,
) {
    suspend fun run() {
        model.requirePendingScope(row.scope)
        // An earlier attempt's thread is tried first, then the model's thread, and only then a new
        // one, which gets a check of whether the row's scope is current.
        val threadId = thread.element ?: model.threadId ?: model.requestThread {
            model.pendingScopeIsCurrent(row.scope)
        }
        // This recheck follows requestThread, which may suspend while the scope changes.
        model.requirePendingScope(row.scope)
        if (threadId == null) throw IOException("Ask thread is not available")
        // Storing the thread lets a later retry of the same row skip requestThread.
        thread.element = threadId
        pending.element = PendingSend.Card(
            threadId, row.answer, row.questionId, row.clientMessageId, row.scope,
        )
        activeCard.element = pending.element
        model.setPendingSend(pending.element)
        model.updateOptimisticCardAnswer(row.clientMessageId) {
            it.copy(threadId = threadId)
        }

        val accepted = model.backend.ask.answerCard(
            threadId, row.answer, row.clientMessageId,
        )
        // The scope is rechecked because answerCard suspended.
        model.requirePendingScope(row.scope)
        crossKindAccepted.element = model.acceptedOtherAnswerKind(
            pending.element!!, accepted,
        )
        activeCard.element = model.canonicalCardAnswer(pending.element!!, accepted)
        // On a cross-kind acceptance, the accepted message's client id is kept so lateSettle can
        // finish that check.
        if (crossKindAccepted.element) canonicalCheckId.element = accepted.message?.clientMessageId
        val canonicalGasNo = model.acceptedHeldGasNo(row.questionId, threadId, accepted.message)
        val settledCard = activeCard.element!!
        // lateRow is the canonical check id on a cross-kind acceptance and the card's own client
        // id otherwise.
        lateRow.element = if (crossKindAccepted.element) {
            canonicalCheckId.element
        } else {
            settledCard.clientMessageId
        }
        // Settlement is stored rather than run at once, and this method runs it only if the scope
        // is still current after awaitTurn.
        lateSettle.element = { spokenTurnSpecId: String? ->
            if (crossKindAccepted.element) {
                model.finishCanonicalAnswerCheck(canonicalCheckId.element, failed = false)
            }
            model.updateOptimisticCardAnswer(settledCard.clientMessageId) {
                it.copy(
                    sending = false,
                    failed = false,
                )
            }
            if ((model.pendingSend as? PendingSend.Card)?.clientMessageId == settledCard.clientMessageId) {
                model.setPendingSend(null)
            }
            model.completeDescribeRecoveryAfterAnswer(
                settledCard.questionId, threadId, spokenTurnSpecId, accepted.message,
            )
        }
        // preferNativeSpeech is false whenever acceptedHeldGasNo returned true.
        val spokenTurnSpecId = model.awaitTurn(
            accepted.turnId, shouldProceed = { model.pendingScopeIsCurrent(row.scope) },
            launchNonce = pendingAction, preferNativeSpeech = !canonicalGasNo,
        )
        if (model.pendingScopeIsCurrent(row.scope)) {
            lateSettle.element!!(spokenTurnSpecId)
        }
    }
}
