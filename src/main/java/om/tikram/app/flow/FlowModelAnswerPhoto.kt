package om.tikram.app.flow

import java.util.UUID
import om.tikram.app.data.model.CardAnswer
import om.tikram.app.media.Attachment

/**
 * Answers the question card [id] with the chip [chip] and the photo [photo] taken for it (the
 * equipment's nameplate, the part asked about): the photo is uploaded, then the card is answered
 * with it, and the assistant's next beat is taken in once its turn replies.
 */
fun FlowModel.answerPhoto(id: String, chip: String, photo: Attachment) {
    val thread = threadId ?: return
    val requestScope = currentPendingScope()
    val previous = answers[id]
    val shown = questions[id]?.chips?.firstOrNull { it.code == chip }?.label ?: chip
    answers[id] = shown
    val action = beginTurnPendingAction()
    launchAction(onFail = {
        // The photo or the answer did not go: the card is open again.
        if (previous == null) answers.remove(id) else answers[id] = previous
        finishTurnPendingAction(action)
    }) {
        val media = backend.ask.uploadPhoto(photo.bytes, photo.mime, "question", requestThreadHomeId)
        if (!pendingScopeIsCurrent(requestScope)) return@launchAction finishTurnPendingAction(action)
        val answer = CardAnswer(questionAskId = id, chips = listOf(chip), mediaId = media.id)
        val accepted = backend.ask.answerCard(thread, answer, UUID.randomUUID().toString())
        if (!pendingScopeIsCurrent(requestScope)) return@launchAction finishTurnPendingAction(action)
        awaitTurn(accepted.turnId, { pendingScopeIsCurrent(requestScope) }, action)
    }
}
