package om.tikram.app.flow

/** Loads the recovery's question under the recovery request context. */

suspend fun FlowModel.loadDescribeRecoveryQuestion(recovery: DescribeSafetyRecovery.Question) {
    // Uses the recovery's own context key for this question fetch.
    backend.ask.withRequestContext(recovery.contextKey) {
        loadDescribeRecoveryQuestionRequest(recovery)
    }
}
