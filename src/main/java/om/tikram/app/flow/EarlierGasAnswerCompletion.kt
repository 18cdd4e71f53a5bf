/*
 * Sends a card answer for an earlier-gas recovery and waits for its reply turn, then records the
 * outcome. It stops quietly whenever earlierGasState no longer equals the recovery it began with.
 */
package om.tikram.app.flow

import om.tikram.app.data.model.CardAnswer

/** Finalizes a card answer only while the same earlier-gas recovery is still current. */
internal suspend fun FlowModel.completeEarlierGasAnswer(
    earlier: EarlierGasRecovery, questionId: String, code: String, attempt: EarlierGasAnswer,
    go: (String) -> Unit,
) {
    val source = backend.ask.thread(earlier.sourceThreadId)
    // Checked after the suspending fetch, so a newer recovery makes this call do nothing.
    if (earlierGasState != earlier) return
    check(source.pinnedSafetyEvent?.id == earlier.hold.eventId) { "The gas event changed" }
    // dontKnow is true only for the dont_know code; otherwise it is null.
    val answered = backend.ask.answerCard(
        earlier.sourceThreadId,
        CardAnswer(questionId, listOf(code), dontKnow = if (code == "dont_know") true else null),
        attempt.clientMessageId,
    )
    val turnId = checkNotNull(answered.turnId) { "The valve answer has no reply turn" }
    // Only replied or handoff counts as complete; any other status throws.
    check(backend.ask.awaitTurn(turnId).status in setOf("replied", "handoff")) {
        "The valve answer is not complete"
    }
    if (earlierGasState != earlier) return
    earlierGasAnswer = null; earlierGasCompletedQuestions = earlierGasCompletedQuestions + questionId
    // Any answer other than yes marks the hold unsafe and ends here. The dont_know case is flagged
    // separately.
    if (code != "yes") {
        earlierGasUnsafe = true
        earlierGasReopened = false
        earlierGasDontKnow = code == "dont_know"
        return
    }
    // A false result marks the recovery failed.
    if (!completeEarlierGasAfterServerYes(earlier, questionId, go)) {
        earlierGasFailed = true
    }
}
