/*
 * Packages the model and seven expected values as a Unit action, so a caller can run
 * requireCurrent later without repeating the argument list.
 */
package om.tikram.app.flow

internal class RequireCurrentAction(
    private val m: FlowModel,
    private val expectedOwner: String,
    private val expectedGeneration: Long,
    private val expectedContextKey: String,
    private val expectedContextVersion: Long,
    private val expectedAskSendEpoch: Long,
    private val expectedDescribeVoice: Boolean,
    private val expectedDescribeVoiceEpoch: Long,
) : () -> Unit {
    /**
     * Returns nothing; whatever the check does comes from requireCurrent, evaluated at call time.
     */
    override fun invoke(): Unit =
      requireCurrent(
        m, expectedOwner, expectedGeneration, expectedContextKey, expectedContextVersion,
        expectedAskSendEpoch, expectedDescribeVoice, expectedDescribeVoiceEpoch,
      )
}
