/*
 * Pairs a remapped pending card send with its optimistic answer.
 */
package om.tikram.app.flow

data class CanonicalCardReply(
    val pending: PendingSend.Card,
    val optimistic: OptimisticCardAnswer?,
)
