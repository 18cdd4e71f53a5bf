/*
 * Captures the values businessCapabilitiesCurrent needs, so the same staleness test can be re-run
 * later as a no-argument Boolean function.
 */
package om.tikram.app.flow

import om.tikram.app.data.model.UserContext

internal class CurrentCheck(
    private val model: FlowModel,
    private val identity: String,
    private val generation: Long,
    private val key: String?,
    private val merchantId: String,
    private val merchant: UserContext?,
    private val selectionVersion: Long,
) : () -> Boolean {
    override fun invoke() = businessCapabilitiesCurrent(model, identity, generation, key, merchantId, merchant, selectionVersion)
}
