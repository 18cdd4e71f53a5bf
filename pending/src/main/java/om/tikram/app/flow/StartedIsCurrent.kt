/*
 * Same shape as the requested-side predicate: it captures the model and seven expected values and
 * passes them, in declaration order, to isCurrent.
 */
package om.tikram.app.flow

internal class StartedIsCurrent(
    private val m: FlowModel,
    private val expectedOwner: String,
    private val expectedGeneration: Long,
    private val expectedContextKey: String,
    private val expectedContextVersion: Long,
    private val expectedAskSendEpoch: Long,
    private val expectedDescribeVoice: Boolean,
    private val expectedDescribeVoiceEpoch: Long,
) : () -> Boolean {
    /**
     * Every invocation re-evaluates against the model's live state.
     */
    override fun invoke(): Boolean =
      isCurrent(
        m, expectedOwner, expectedGeneration, expectedContextKey, expectedContextVersion,
        expectedAskSendEpoch, expectedDescribeVoice, expectedDescribeVoiceEpoch,
      )
}
