package om.tikram.app.flow

/** Loads the earlier gas card under its hold's request context. */

suspend fun FlowModel.loadEarlierGasQuestion(earlier: EarlierGasRecovery, id: String) {
    // Uses the same hold context key as finishEarlierGasAfterServerYes.
    backend.ask.withRequestContext(earlier.hold.contextKey) {
        loadEarlierGasQuestionRequest(id, earlier)
    }
}
