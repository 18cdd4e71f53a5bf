package om.tikram.app.flow

import om.tikram.app.data.model.Offer

/**
 * Invokes one call under the given auth generation; `null` means superseded before the call started.
 *
 * @return the call result, or null when [current] no longer holds before it started.
 */
internal class SendOfferAuthCall(
    private val model: FlowModel,
    private val requestAuthGeneration: Long?,
    private val current: () -> Boolean,
    private val send: suspend () -> Offer,
) {
    /**
     * requestAuthGeneration must be non-null here; a null fails with NullPointerException before
     * any call is made.
     */
    suspend operator fun invoke(): Offer? =
        model.backend.ask.withAuthGeneration(requestAuthGeneration!!) {
            // current() is checked inside the generation block, right before sending, so a
            // superseded request sends nothing.
            if (current()) send() else null
        }
}
