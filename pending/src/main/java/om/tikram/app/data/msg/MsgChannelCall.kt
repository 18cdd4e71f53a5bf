package om.tikram.app.data.msg

import java.io.IOException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout
import om.tikram.app.data.cmf.CmfObject

/**
 * Enqueue-then-wait: once the account is ready, commits the message durably
 * (under [mutex] and [commitGate], re-checking the account state and the
 * request identity), kicks the sender, then waits up to [timeoutMs] for this
 * message's reply. On timeout the message stays durably queued and an
 * [IOException] is thrown instead of a reply.
 */
internal suspend fun MsgChannel.callAwaitingReply(
    ifMatchVersion: Long?,
    op: MsgOp,
    body: CmfObject,
    token: String?,
    household: String?,
    merchant: String?,
    isCurrent: () -> Boolean,
    timeoutMs: Long,
): MsgReply {
    // Null means no version precondition; any given version must be zero or more.
    require(ifMatchVersion == null || ifMatchVersion >= 0L) { "IfMatchVersion is a non-negative database-range integer" }
    // The Job Spec location update takes a version only in 1..Int.MAX_VALUE, so zero is refused.
    require(op.key != "PUT /job-specs/{id}/location" || ifMatchVersion == null || ifMatchVersion in 1L..Int.MAX_VALUE.toLong()) {
        "Job Spec location version must be positive"
    }
    // Created before enqueue so the committed message can carry it and the sender can complete it.
    val waiter = CompletableDeferred<MsgReply>()
    val seq: Long = run {
        awaitAccountReady()
        while (true) {
            stopped?.let { throw it }
            check(isCurrent()) { "request identity or context changed before message enqueue" }
            mutex.withLock {
                // The account left Ready after the wait; null makes the loop wait again instead of
                // enqueuing.
                if (switchState.value != AccountSwitchState.Ready) return@withLock null
                commitGate {
                    enqueueCommitted(isCurrent, op, body, token, household, merchant, waiter, ifMatchVersion)
                }
            }?.let { return@run it }
            awaitAccountReady()
        }
    }
    startSender()
    // trySend never suspends; the sender is kicked without blocking this caller.
    kick.trySend(Unit)
    return try {
        // The timeout covers only the wait for the reply, not the enqueue.
        val reply = withTimeout(timeoutMs) { waiter.await() }
        check(isCurrent()) { "request identity or context changed before reply" }
        reply
    } catch (c: TimeoutCancellationException) {
        // still sending: the message stays durably queued.
        waiters.remove(seq)
        throw IOException("still sending (message $seq remains durably queued)", c)
    } finally { waiters.remove(seq, waiter) }
}

private fun MsgChannel.enqueueCommitted(
    isCurrent: () -> Boolean,
    op: MsgOp,
    body: CmfObject,
    token: String?,
    household: String?,
    merchant: String?,
    waiter: CompletableDeferred<MsgReply>,
    ifMatchVersion: Long?,
): Long {
    // Re-checked inside commitGate; here a failure throws rather than retrying.
    if (switchState.value != AccountSwitchState.Ready) {
        throw IOException("account transition must settle before message enqueue")
    }
    check(isCurrent()) { "request identity or context changed before message enqueue" }
    return enqueue(
        service = op.serviceId, message = op.messageId, key = op.key,
        body = body, token = if (op.bearer) token else null,
        household = household, merchant = merchant, producer = null,
        passkeyBearer = false,
        waiter = waiter,
        commitGenerationToken = ifMatchVersion,
    )
}
