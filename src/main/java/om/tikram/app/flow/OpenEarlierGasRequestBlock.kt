/*
 * Opens the earlier-gas safety step for a held recovery, but only while the recovery, active
 * customer context and pinned thread event all still match.
 */
package om.tikram.app.flow

internal suspend fun FlowModel.openEarlierGasRequestBlock(
    recovery: DescribeSafetyRecovery.Hold,
    source: String,
    go: (String) -> Unit,
) {
    var opened = false
    backend.ask.withRequestContext(recovery.contextKey) {
        val thread = backend.ask.thread(source)
        if (
            describeRecoveryCurrent(recovery) &&
            describeRecoveryState == recovery &&
            backend.contexts.active.value?.kind == "customer" &&
            thread.id == source &&
            thread.pinnedSafetyEvent?.id == recovery.eventId
        ) {
            earlierGasState = EarlierGasRecovery(recovery, source)
            // Answer flags and completed questions reset, so each opening starts fresh.
            earlierGasAcked = false; earlierGasUnsafe = false; earlierGasReopened = false
            earlierGasDontKnow = false; earlierGasAnswer = null; earlierGasCompletedQuestions = emptySet()
            opened = true
            go("ak-safety")
        }
        // Failure is flagged only for a still-current recovery.
        if (!opened && describeRecoveryCurrent(recovery)) earlierGasFailed = true
    }
}
