package om.tikram.app.flow

/**
 * A safety hold kept for a restart belongs to the context that opened it: once another context
 * (or none) is active, the hold is dropped so it cannot stop an ask there.
 */
internal fun FlowModel.onActiveContextForSafetyHold(contextKey: String?) {
    val heldFor = session.flowIds.safetyHoldContext ?: return
    if (heldFor != contextKey) clearPendingSafetyHold()
}
