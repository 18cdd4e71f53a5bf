package om.tikram.app.flow

/**
 * Acknowledges the held safety event as "safe_continue" within the hold's
 * request context. The hold is re-checked before and after the request; if it
 * is still current, the acknowledgement is recorded and the flow either moves
 * on to the gas valve gate or releases the hold and starts the describe questions.
 */
internal suspend fun FlowModel.sendDescribeSafetyRecoveryAck(
    recovery: DescribeSafetyRecovery.Hold,
    requestScope: PendingSend.Scope,
    requestSpec: String,
    locationEpoch: Long,
    locationVersion: Int?,
    gas: Boolean,
) = backend.ask.withRequestContext(recovery.contextKey) {
    // A stale hold skips the request entirely.
    if (!isDescribeSafetyRecoveryCurrent(recovery, requestScope, requestSpec, locationEpoch, locationVersion)) return@withRequestContext
    val ackEvent = backend.ask.ackSafety(recovery.eventId, "safe_continue")
    // The ack suspends, so the hold may have changed meanwhile; a stale result is dropped without
    // recording anything.
    if (!isDescribeSafetyRecoveryCurrent(recovery, requestScope, requestSpec, locationEpoch, locationVersion) || describeRecoveryState != recovery) return@withRequestContext
    // Throws if the backend acknowledged a different event id.
    check(ackEvent.id == recovery.eventId) { "Safety acknowledgement returned another event" }
    acceptedSafetyAcks[recovery.eventId] = FlowModel.SafetyAckAttempt(
        recovery.eventId,
        recovery.threadId,
        requestScope,
        requestSpec,
        locationEpoch,
        locationVersion,
    )
    // Keeps safetyAcked free of duplicate ids.
    if (recovery.eventId !in safetyAcked) safetyAcked.add(recovery.eventId)
    // With gas the hold stays and only the valve gate opens; without gas the hold is released
    // before questions start.
    if (gas) {
        describeRecoveryGasAcked = true
        gasValveGate = GasValveGate.Asking
    } else {
        gasValveGate = null
        hazardUnresolved = false
        releaseLocalSafetyHold()
        describeRecoveryState = null
        describeRecoveryBusy = false
        startDescribeQuestions()
    }
}
