/*
 * Supplies a fresh all-null array sized to the flow count, with one slot per flow.
 */
package om.tikram.app.flow

import kotlinx.coroutines.flow.Flow

private class ProLeadsRouteArrayFactory(
    private val flows: Array<Flow<*>>,
) : () -> Array<Pair<*, *>?> {
    override fun invoke(): Array<Pair<*, *>?> = arrayOfNulls<Pair<*, *>>(flows.size)
}
