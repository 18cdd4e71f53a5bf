package om.tikram.app.flow

/** Runs the earlier-gas answer inside the request context of the gas hold. */
internal suspend fun FlowModel.answerEarlierGasQuestionRequest(
    earlier: EarlierGasRecovery, questionId: String, code: String, attempt: EarlierGasAnswer,
    go: (String) -> Unit,
) = backend.ask.withRequestContext(earlier.hold.contextKey) {
    // The whole completion, including its rechecks, runs under the hold's context key.
    completeEarlierGasAnswer(earlier, questionId, code, attempt, go)
}
