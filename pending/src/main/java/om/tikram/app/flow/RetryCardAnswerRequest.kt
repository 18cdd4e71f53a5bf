/*
 * Runs one optimistic card-answer replay inside the request context keyed by the row's scope.
 * Every shared Ref holder passes straight through to RetryCardAnswerSend, so that class's writes
 * to them stay visible to the caller that built them.
 */
package om.tikram.app.flow

import kotlin.jvm.internal.Ref

/** Re-enter the row's request context before replay. */
internal class RetryCardAnswerRequest(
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
        // RetryCardAnswerSend runs entirely as this block's body, including its suspension in
        // awaitTurn.
        model.backend.ask.withRequestContext(row.scope.contextKey) {
            RetryCardAnswerSend(
                model, row, thread, pending, activeCard, crossKindAccepted,
                canonicalCheckId, lateRow, lateSettle, pendingAction,
            ).run()
        }
    }
}
