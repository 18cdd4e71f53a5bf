/*
 * Captures the model, owner, auth generation, context, send epoch and describe state so that
 * requireCurrent can run later as a no-argument callback.
 */
package om.tikram.app.flow

private class FlowModelSendVoiceStartedWithConsent3(
    private val model: FlowModel,
    private val owner: String,
    private val generation: Long,
    private val contextKey: String,
    private val contextVersion: Long,
    private val askSendEpoch: Long,
    private val heldDescribe: Boolean,
    private val describeEpoch: Long,
) : () -> Unit {
    override fun invoke() {
        requireCurrent(model, owner, generation, contextKey, contextVersion, askSendEpoch, heldDescribe, describeEpoch)
    }
}
