/*
 * No-argument check that asks the model whether this send epoch and ask identity are still
 * current.
 */
package om.tikram.app.flow

internal class SendStillCurrentCheckAt(
    private val sendEpoch: Long,
    private val model: FlowModel,
    private val askIdentity: String,
) : () -> Boolean {
    override fun invoke(): Boolean = model.isCurrentSend(sendEpoch, model = model, askIdentity = askIdentity)
}
