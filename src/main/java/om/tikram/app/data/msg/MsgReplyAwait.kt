/*
 * Suspends until the reply deferred completes, then returns its value or rethrows its failure.
 */
package om.tikram.app.data.msg

import kotlinx.coroutines.CompletableDeferred

private suspend fun awaitMsgReply(deferred: CompletableDeferred<MsgReply>): MsgReply =
    deferred.await()
