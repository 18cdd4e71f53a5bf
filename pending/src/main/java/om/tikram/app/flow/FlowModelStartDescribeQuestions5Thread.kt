/*
 * Captures one describe-questions start as a no-argument Boolean callback, so that
 * startDescribeQuestionsCurrent220 can run later against the owner, epochs, context, recovery
 * hold, request spec and location values given to the constructor.
 */
package om.tikram.app.flow

private class FlowModelStartDescribeQuestions5Thread(
    private val owner: String,
    private val model: FlowModel,
    private val entryEpoch: Long,
    private val path: String,
    private val generation: Long,
    private val contextKey: String,
    private val contextVersion: Long,
    private val checkRecovery: DescribeSafetyRecovery.Hold,
    private val requestSpec: String,
    private val locationEpoch: Long,
    private val locationVersion: Int?,
) : () -> Boolean {
    override fun invoke(): Boolean {
        // Forwards the result of startDescribeQuestionsCurrent220 unchanged; nothing is cached
        // between calls, so each invoke checks again.
        return startDescribeQuestionsCurrent220(
            owner,
            model,
            entryEpoch,
            path,
            generation,
            contextKey,
            contextVersion,
            checkRecovery,
            requestSpec,
            locationEpoch,
            locationVersion,
        )
    }
}
