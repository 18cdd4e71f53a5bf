package om.tikram.app.flow

/** Loads the gas question under the recovery hold's request context. */

suspend fun FlowModel.loadDescribeRecoveryGasQuestion(
    recovery: DescribeSafetyRecovery.Hold,
    questionId: String,
) {
    // Uses the hold's context key, tying this fetch to that recovery.
    backend.ask.withRequestContext(recovery.contextKey) {
        loadDescribeRecoveryGasQuestionRequest(questionId, recovery)
    }
}
