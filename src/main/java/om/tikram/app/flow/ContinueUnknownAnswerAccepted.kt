/*
 * Requests a backend answer continuation using the offer's thread, client message id, kind and
 * failed turn id, and returns the backend's acceptance.
 */
package om.tikram.app.flow

import om.tikram.app.data.model.MessageAccepted
import om.tikram.app.feature.ask.AnswerContinuationOffer

internal class ContinueUnknownAnswerAccepted(
    private val model: FlowModel,
    private val offer: AnswerContinuationOffer,
) {

    suspend operator fun invoke(): MessageAccepted =
        model.backend.ask.continueAnswer(
            offer.threadId,
            offer.clientMessageId,
            offer.kind,
            offer.failedTurnId,
        )
}
