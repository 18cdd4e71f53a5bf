/*
 * Coroutine body that waits for an accepted ask turn and copies its job spec id into the model,
 * but only while the submitted ask is still current. After the wait it rechecks the captured send
 * epoch, ask identity, thread, signed-in owner, auth generation and active context. The pending
 * action is released however the body ends.
 */
package om.tikram.app.flow

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope

import om.tikram.app.data.model.MessageAccepted

private class FlowModelStartDescribeQuestions5113(
    private val model: FlowModel,
    private val contextKey: String,
    private val pendingAction: Long,
    private val generation: Long,
    private val accepted: MessageAccepted,
    private val entryEpoch: Long,
    private val askIdentity: String,
    private val submitThreadId: String,
    private val owner: String,
    private val contextVersion: Long,
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            model.backend.ask.withRequestContext(contextKey) {
                model.backend.ask.withAuthGeneration(generation) {
                    val turn = model.backend.ask.awaitTurn(accepted.turnId)
                    // This runs after the await because any of these values may change while the
                    // turn is pending.
                    val stillCurrent = model.askSendEpoch == entryEpoch &&
                        model.currentAskIdentity() == askIdentity &&
                        model.threadId == submitThreadId &&
                        model.backend.session.state.value.signedIn &&
                        model.backend.session.state.value.verifiedUserId == owner &&
                        model.backend.session.state.value.authGeneration == generation &&
                        model.backend.contexts.active.value?.key == contextKey &&
                        model.backend.contexts.selectionVersion == contextVersion
                    if (!stillCurrent) return@withAuthGeneration
                    // A null jobSpecId leaves the existing specId unchanged.
                    turn.jobSpecId?.let { model.specId = it }
                }
            }
        } catch (e: CancellationException) {
            // Rethrown so that cancellation still propagates; the finally block still runs before
            // it leaves.
            throw e
        } catch (_: Exception) {
            // other failures are dropped; the pending action is still released below
        } finally {
            model.finishTurnPendingAction(pendingAction)
        }
    }
}
