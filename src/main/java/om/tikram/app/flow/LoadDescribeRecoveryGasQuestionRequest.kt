package om.tikram.app.flow

/** Stores the gas question while the recovery hold is still current; flags a failure on an id mismatch. */

suspend fun FlowModel.loadDescribeRecoveryGasQuestionRequest(
    questionId: String,
    recovery: DescribeSafetyRecovery.Hold,
) {
    val question = backend.ask.questionAsk(questionId)
    // Checked after the fetch returns, because the recovery may have changed while it was
    // suspended.
    if (describeRecoveryCurrent(recovery) && describeRecoveryState == recovery) {
        if (question.id == questionId) questions[questionId] = question
        else describeRecoveryFailure = true
    }
}
