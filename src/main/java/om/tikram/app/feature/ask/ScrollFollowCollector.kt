package om.tikram.app.feature.ask

import kotlinx.coroutines.flow.FlowCollector

/**
 * Feeds scroll samples (value, max, dragging) into [HistoryFollow.onScroll].
 */
internal class ScrollFollowCollector(
    private val follow: HistoryFollow,
) : FlowCollector<Triple<Int, Int, Boolean>> {
    override suspend fun emit(value: Triple<Int, Int, Boolean>) {
        // The upstream flow must build each Triple in the order value, max, dragging.
        follow.onScroll(value.first, value.second, value.third)
    }
}
