/*
 * Runs continueUnknownAnswerBlock for the offer inside the request context keyed by the pending
 * send scope, and returns its MessageAccepted.
 */
package om.tikram.app.flow

import om.tikram.app.data.model.MessageAccepted
import om.tikram.app.feature.ask.AnswerContinuationOffer

internal suspend fun FlowModel.continueUnknownAnswerAccepted(
    requestScope: PendingSend.Scope,
    offer: AnswerContinuationOffer,
): MessageAccepted =
    backend.ask.withRequestContext(requestScope.contextKey) {
        continueUnknownAnswerBlock(offer)
    }
