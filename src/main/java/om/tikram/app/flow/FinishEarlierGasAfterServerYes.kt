package om.tikram.app.flow

/** Finishes the earlier gas answer under the hold's request context. */

suspend fun FlowModel.finishEarlierGasAfterServerYes(
    earlier: EarlierGasRecovery,
    questionId: String,
    go: (String) -> Unit,
) {
    // Runs under the hold's context key, so the request stays tied to that hold.
    backend.ask.withRequestContext(earlier.hold.contextKey) {
        finishEarlierGasRequest(earlier, questionId, go)
    }
}
