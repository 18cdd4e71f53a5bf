/*
 * Holds a model and seven expected values as a no-argument predicate that hands them to isCurrent.
 */
package om.tikram.app.flow

internal class RequestedIsCurrent(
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
     * Nothing is cached, so each call reads the model afresh and the answer can change between
     * calls.
     */
    override fun invoke(): Boolean =
      isCurrent(
        m, expectedOwner, expectedGeneration, expectedContextKey, expectedContextVersion,
        expectedAskSendEpoch, expectedDescribeVoice, expectedDescribeVoiceEpoch,
      )
}
