/*
 * Gets a thread for a describe-start request, then makes sure describe has started on it. Each of
 * the two steps is guarded by its own check, built from the same owner, entry epoch, auth
 * generation, context key and version.
 */
package om.tikram.app.flow

internal class DescribeStartThreadStep(
    private val model: FlowModel,
    private val pathId: String,
    private val entryEpoch: Long,
    private val owner: String,
    private val generation: Long,
    private val contextKey: String,
    private val contextVersion: Long,
) {

    suspend operator fun invoke() {
        // A null thread ends the step without starting describe.
        val threadId = model.requestThread(
            DescribeStartThreadCheck(
                owner,
                model,
                entryEpoch,
                generation,
                contextKey,
                contextVersion
            )::invoke
        ) ?: return
        model.ensureDescribeStarted(
            threadId,
            pathId,
            entryEpoch,
            DescribeStartEnsureCheck(
                owner,
                model,
                entryEpoch,
                generation,
                contextKey,
                contextVersion
            )::invoke
        )
    }
}
