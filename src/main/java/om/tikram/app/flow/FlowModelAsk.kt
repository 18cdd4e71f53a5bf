package om.tikram.app.flow

import om.tikram.app.data.model.QuestionAsk

/**
 * The conversation a transcript dictated now belongs to: the verified user, the active context,
 * the open thread and the current [FlowModel.transcriptEpoch]. null while any of them is missing.
 */
fun FlowModel.transcriptBinding(): TranscriptBinding? {
    val userId = backend.session.state.value.verifiedUserId ?: return null
    val contextKey = backend.contexts.active.value?.key ?: return null
    val thread = threadId ?: return null
    return TranscriptBinding(userId, contextKey, thread, transcriptEpoch)
}

/** Whether [binding] is still the conversation a transcript would be bound to now. */
fun FlowModel.transcriptBindingCurrent(binding: TranscriptBinding?): Boolean =
    binding != null && binding == transcriptBinding()

/** No transcript dictated so far may land in the conversation any more. */
internal fun FlowModel.invalidateTranscriptBinding() {
    transcriptEpoch++
}

/** Drops the request a fresh ask was about to open. */
internal fun FlowModel.clearAskRequestIntent() {
    freshAskRequest = null
}

/** Drops the safety hold kept for a restart, with the context that opened it. */
internal fun FlowModel.clearPendingSafetyHold() {
    session.flowIds = session.flowIds.copy(safetyHold = null, safetyHoldContext = null)
}

/** The gas valve question no longer stands. */
internal fun FlowModel.clearGasValveGate() {
    gasValveGate = null
}


/** Records the id and status of the spec the ask view loaded last. */
internal fun FlowModel.setSpecStatusSeen(seen: Pair<String, String?>) {
    specStatusSeen = seen
}

/** The question card [id] as the server has it now. */
internal suspend fun fetchQuestionFrom(model: FlowModel, id: String): QuestionAsk = model.loadQuestionAsk(id)

/** The request the model carries is gone on the server: its thread and the request opening it are dropped. */
internal fun FlowModel.dropCarriedRequest() {
    clearAskRequestIntent()
    forgetThread()
}
