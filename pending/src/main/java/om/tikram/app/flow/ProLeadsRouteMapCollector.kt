/*
 * Tags each emitted value, cast to Remote, with the fixed id and forwards the pair to the wrapped
 * collector; any non-Remote value throws ClassCastException.
 */
package om.tikram.app.flow

import kotlinx.coroutines.flow.FlowCollector
import om.tikram.app.data.repo.Remote

private class ProLeadsRouteMapCollector<T>(
    private val collector: FlowCollector<Any?>,
    private val id: String,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val remote = value as Remote
        val pair = id to remote
        collector.emit(pair)
    }
}
