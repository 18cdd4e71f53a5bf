package om.tikram.app.flow

/**
 * Completes the earlier gas recovery after the server answered yes and flags
 * [FlowModel.earlierGasFailed] when that completion reports false.
 */
internal suspend fun FlowModel.recoverEarlierGas(
    recovery: EarlierGasRecovery,
    questionId: String,
    go: (String) -> Unit
) {
    // Only a false result sets the flag, and a true result never clears it.
    if (!completeEarlierGasAfterServerYes(recovery, questionId, go)) {
        earlierGasFailed = true
    }
}
