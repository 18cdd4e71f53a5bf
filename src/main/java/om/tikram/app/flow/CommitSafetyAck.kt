/*
 * Sends a safe_continue acknowledgement for a safety event, then records the attempt and calls
 * onAccepted.
 */
package om.tikram.app.flow

internal suspend fun FlowModel.commitSafetyAck(
    safetyEventId: String,
    attempt: FlowModel.SafetyAckAttempt,
    onAccepted: () -> Unit,
    requestScope: PendingSend.Scope,
    requestSpec: String,
    locationEpoch: Long,
    locationVersion: Int?,
) {
    if (!FlowModel.acknowledgeSafetyCurrent(this, requestScope, requestSpec, locationEpoch, locationVersion)) return
    backend.ask.ackSafety(safetyEventId, "safe_continue")
    // Rechecked after the network call so that a request made stale in the meantime records
    // nothing and skips onAccepted.
    if (!FlowModel.acknowledgeSafetyCurrent(this, requestScope, requestSpec, locationEpoch, locationVersion)) return
    acceptedSafetyAcks[safetyEventId] = attempt
    if (safetyEventId !in safetyAcked) safetyAcked.add(safetyEventId)
    onAccepted()
}
