/*
 * Queues a sign-out message and then wakes both senders. If a sign-out is already pending, its
 * sequence number is returned and nothing new is queued. The call first waits until the switch
 * state leaves Checking, and fails if recovery is needed or the channel has stopped. The identity
 * check and the write run under both the mutex and commitGate, so nothing can change between the
 * check and the write.
 */
package om.tikram.app.data.msg

import java.io.IOException

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.withLock

import om.tikram.app.data.cmf.CmfObject

internal suspend fun MsgChannel.beginSignOut(
    op: MsgOp,
    isCurrent: () -> Boolean,
    onCommitted: () -> Unit,
    body: CmfObject?,
    bearer: String,
): Long {
    require(op.key == "POST /auth/sign-out")
    val state = switchState.first { it != AccountSwitchState.Checking }
    if (state == AccountSwitchState.NeedsRecovery) throw IOException("message stream needs recovery")
    stopped?.let { throw it }
    val seq =
        mutex.withLock {
            commitGate {
                // The state is checked again here because it may have changed while this call
                // waited for the lock.
                if (switchState.value == AccountSwitchState.NeedsRecovery) throw IOException("message stream needs recovery")
                check(isCurrent()) {
                    "auth identity changed before sign-out enqueue"
                }
                store.pendingSignOutSeq()?.also {
                    onCommitted()
                } ?: enqueue(
                    serviceId = op.serviceId,
                    messageId = op.messageId,
                    op = op.key,
                    body = body ?: CmfObject.EMPTY,
                    bearer = bearer,
                    urlParams = null,
                    chatServer = null,
                    chatId = null,
                    swHidden = false,
                    isLead = null,
                ).also {
                    // Only a new enqueue moves the state to Draining; reusing a pending sign-out
                    // leaves the state as it is.
                    switchState.value = AccountSwitchState.Draining
                    onCommitted()
                }
            }
        }
    startSender()
    kick.trySend(Unit)
    startSyncSender()
    syncKick.trySend(Unit)
    return seq
}
