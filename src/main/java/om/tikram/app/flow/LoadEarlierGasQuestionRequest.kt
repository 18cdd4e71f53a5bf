package om.tikram.app.flow

/** Stores the earlier gas card while that earlier recovery is still the current one. */

suspend fun FlowModel.loadEarlierGasQuestionRequest(
    id: String,
    earlier: EarlierGasRecovery,
) {
    val question = backend.ask.questionAsk(id)
    // The question is stored only if this recovery is still current, the id matches and it is the
    // gas valve card.
    if (earlierGasState == earlier &&
        question.id == id && question.cardCode == "QC.SAFETY.GAS_VALVE_CLOSED"
    ) {
        questions[id] = question
    }
}
