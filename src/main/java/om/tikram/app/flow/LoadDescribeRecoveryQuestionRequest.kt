package om.tikram.app.flow

/** Stores the recovery's question while that recovery is still current. */

suspend fun FlowModel.loadDescribeRecoveryQuestionRequest(
    recovery: DescribeSafetyRecovery.Question,
) {
    val question = backend.ask.questionAsk(recovery.questionAskId)
    // Unlike the gas variant, a mismatched id is dropped silently and flags no failure.
    if (describeRecoveryCurrent(recovery) &&
        describeRecoveryState == recovery && question.id == recovery.questionAskId
    ) {
        questions[question.id] = question
    }
}
