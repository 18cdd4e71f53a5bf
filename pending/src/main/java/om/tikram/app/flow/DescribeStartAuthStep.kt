package om.tikram.app.flow

/**
 * Runs a describe-start request within the given auth generation and ensures the backing thread exists.
 */
internal class DescribeStartAuthStep(
    private val model: FlowModel,
    private val generation: Long,
    private val pathId: String,
    private val entryEpoch: Long,
    private val owner: String,
    private val contextKey: String,
    private val contextVersion: Long,
) {

    suspend operator fun invoke() {
        // The thread step and its checks run inside this generation block, which ties their
        // requests to the generation passed in.
        model.backend.ask.withAuthGeneration(generation) {
            DescribeStartThreadStep(
                model,
                pathId,
                entryEpoch,
                owner,
                generation,
                contextKey,
                contextVersion
            )()
        }
    }
}
