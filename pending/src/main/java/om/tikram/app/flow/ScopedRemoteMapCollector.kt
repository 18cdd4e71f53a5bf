package om.tikram.app.flow

import kotlinx.coroutines.flow.FlowCollector
import om.tikram.app.data.repo.Remote

/** Maps each remote load state into its scope-tagged form before forwarding downstream. */
class ScopedRemoteMapCollector<T : Any>(
    private val collector: FlowCollector<ScopedRemote<T>>,
    private val scope: Any,
) : FlowCollector<Remote<T>> {
    override suspend fun emit(value: Remote<T>) {
        // Every value is tagged with the one scope given at construction, and none is dropped.
        collector.emit(ScopedRemote(scope, value))
    }
}
