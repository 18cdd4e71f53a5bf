/*
 * Wraps the location save in the auth generation held by the request scope, and passes every save
 * argument through unchanged.
 */
package om.tikram.app.flow

/**
 * Persists the final job location inside the auth generation of the request scope.
 */
internal class ConfirmFinalJobLocationAuthStep(
    private val model: FlowModel,
    private val requestScope: FinalLocationRequestScope,
    private val version: Int,
    private val homeId: String,
    private val roomId: String?,
    private val clientRequestId: String,
) {

    suspend operator fun invoke() {
        model.backend.ask.withAuthGeneration(requestScope.authGeneration) {
            // The step is built and invoked inside the block, so its backend call runs under that
            // generation.
            ConfirmFinalJobLocationStep(
                model,
                requestScope,
                version,
                homeId,
                roomId,
                clientRequestId,
            )()
        }
    }
}
