package om.tikram.app.flow

import om.tikram.app.feature.ask.AnswerContinuationOffer

/**
 * Checks that the continuation request for [offer] is still current before another backend continuation is asked for.
 */
internal class ContinueUnknownAnswerCheck(
    private val model: FlowModel,
    private val requestScope: PendingSend.Scope,
    private val offer: AnswerContinuationOffer,
) {

    /**
     * The model decides whether the request is current from this scope and offer together.
     */
    operator fun invoke(): Boolean =
        model.continueUnknownAnswerCurrent(requestScope, offer)
}
