/*
 * Re-checks a canonical answer by awaiting its turn or, without a turn id, reloading its thread,
 * and records the outcome only while the check's scope is still current.
 */
package om.tikram.app.flow

internal suspend fun FlowModel.recheckCanonicalAnswer(
    check: CanonicalAnswerCheck,
    id: String,
    pendingAction: Long,
) {
    try {
        val turnId = check.turnId
        if (turnId != null) {
            val turn = backend.ask.awaitTurn(turnId)
            if (pendingScopeIsCurrent(check.scope)) {
                turn.jobSpecId?.let { specId = it }
                // Resolved is true unless the status is replied or handoff.
                finishCanonicalAnswerCheck(id, resolved = turn.status !in listOf("replied", "handoff"))
                // A still-thinking turn goes to watchLateTurn, whose callback finishes the check
                // as unresolved.
                if (turn.thinking) watchLateTurn(id, turnId, check.scope) {
                    finishCanonicalAnswerCheck(id, resolved = false)
                }
            }
        } else {
            // If this fetch throws, the check is not finished, but the finally block still runs.
            backend.ask.thread(check.threadId)
            if (pendingScopeIsCurrent(check.scope)) finishCanonicalAnswerCheck(id, resolved = true)
        }
    } finally {
        // Release the pending action in every case; bump the spec version only while the scope is still current.
        finishTurnPendingAction(pendingAction)
        if (pendingScopeIsCurrent(check.scope)) specVersion += 1
    }
}
