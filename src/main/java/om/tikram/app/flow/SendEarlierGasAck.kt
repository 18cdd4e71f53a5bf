package om.tikram.app.flow

/**
 * Re-reads the source thread, confirms its pinned safety event is still the
 * held gas event and acknowledges it as "safe_continue". The result is only
 * applied while the same earlier recovery is still active.
 */
internal suspend fun FlowModel.sendEarlierGasAck(
    earlier: EarlierGasRecovery,
) = backend.ask.withRequestContext(earlier.hold.contextKey) {
    val ownerThread = backend.ask.thread(earlier.sourceThreadId)
    // Reading the thread suspends; stop if another recovery replaced this one meanwhile.
    if (earlierGasState != earlier) return@withRequestContext
    // Throws instead of acknowledging when the thread pins another event or none.
    check(ownerThread.pinnedSafetyEvent?.id == earlier.hold.eventId) { "The gas event changed" }
    val safetyEvent = backend.ask.ackSafety(earlier.hold.eventId, "safe_continue")
    // Checked again because the recovery may have changed during the ack.
    if (earlierGasState != earlier || safetyEvent.id != earlier.hold.eventId) return@withRequestContext
    earlierGasAcked = true
}
