/*
 * Packs one describe-questions start request into a no-argument Boolean callback, so
 * startDescribeQuestionsCurrent220 can be run later with exactly the owner, epochs, context,
 * recovery hold and location values captured at construction.
 */
package om.tikram.app.flow

private class FlowModelStartDescribeQuestions3(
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
        // The result is whatever startDescribeQuestionsCurrent220 returns; nothing is cached, so
        // each invoke re-evaluates it.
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
