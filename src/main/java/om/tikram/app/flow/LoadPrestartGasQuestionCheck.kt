/*
 * Fetches a question and keeps it only if, once the reply arrives, the pending scope is still
 * current, the gas acknowledgement is accepted, and both the id and the card code match.
 */
package om.tikram.app.flow

internal suspend fun FlowModel.loadPrestartGasQuestionCheck(
    questionId: String,
    requestScope: PendingSend.Scope,
    eventId: String,
    source: String,
) {
    val checked = backend.ask.questionAsk(questionId)
    if (pendingScopeIsCurrent(requestScope) &&
        acceptedGasAckForDescribe(eventId, source) &&
        checked.id == questionId &&
        checked.cardCode == "QC.SAFETY.GAS_VALVE_CLOSED") {
        questions[questionId] = checked
    }
}
