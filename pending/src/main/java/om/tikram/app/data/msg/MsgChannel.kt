/*
 * Runs an explicit Sync round trip: once no account switch is in progress and no recovery is
 * needed, it enqueues a system.Sync message under the mutex if nothing is unacked. It then kicks
 * the sync sender and waits for that sequence's ack within a timeout. If messages are still
 * unacked, it kicks the regular sender instead and returns after a one-second pause. syncLock is
 * held from the stopped check until the call ends.
 */
package om.tikram.app.data.msg

import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout
import om.tikram.app.data.cmf.CmfObject

/** System `Sync{Wait}`: the channel's explicit round trip. */
class MsgChannel{

    suspend fun sync(waitS: Int) {
        coroutineScope {
            // A waitS outside 0 to 25 throws IllegalArgumentException before any state is read.
            require(waitS in 0..25)

            // Wait for any account switch in progress to settle first.
            if (switchState.first { it != AccountSwitchState.Switching } == AccountSwitchState.NeedsRecovery) {
                throw java.io.IOException("message stream needs recovery")
            }
            syncLock.lock()
            try {
                stopped?.let { throw it }
                var enqueued: Long? = null
                mutex.withLock {
                    // A fresh Sync is only enqueued while nothing is awaiting its ack.
                    if (store.unacked().isEmpty()) {
                        enqueued = commitGate {
                            if (switchState.value == AccountSwitchState.NeedsRecovery) {
                                throw java.io.IOException("message stream needs recovery before Sync enqueue")
                            }
                            enqueue(126, 2, "system.Sync", CmfObject.EMPTY, seq = null, expected = null, note = null, wait = waitS, verifyVisibility = true, conversationId = null)
                        }
                        freshSyncSeq = enqueued
                    }
                }
                // enqueued stays null when unacked messages existed, so the regular sender is
                // nudged instead of waiting for an ack.
                val seqForAck = enqueued
                if (seqForAck == null) {
                    startSender()
                    kick.trySend(Unit)
                    delay(1_000L)
                    return@coroutineScope
                }
                startSyncSender()
                syncKick.trySend(Unit)
                try {
                    // The limit is 15 seconds beyond the requested wait, e.g. waitS 10 gives
                    // 25,000 ms; expiry is rethrown as an IOException.
                    withTimeout((waitS + 15) * 1_000L) {
                        syncWaitAck(seqForAck)
                    }
                } catch (e: TimeoutCancellationException) {
                    throw java.io.IOException("Sync still queued", e)
                }
            } finally {
                syncLock.unlock()
            }
        }
    }
}
