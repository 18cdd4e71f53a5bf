package om.tikram.app.feature.ask

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow

/**
 * The scroll state of one request's thread under [key], and the keeper that restores it from
 * [memory] and records where it is scrolled. Without a key or a memory nothing is restored or
 * kept, and the keeper follows from the start.
 */
@Composable
internal fun rememberRequestScroll(
    key: String?,
    memory: HistoryScrollMemory?,
): Pair<ScrollState, RequestScrollKeeper> {
    // Keyed by request, so each request starts from a fresh state at 0.
    val scroll = remember(key) { ScrollState(0) }
    val keeper = remember(key, memory) { RequestScrollKeeper(memory, key) }
    LaunchedEffect(scroll, keeper) {
        snapshotFlow { scroll.maxValue }.collect { maxValue ->
            keeper.onLayout(maxValue)?.let { scroll.scrollTo(it) }
        }
    }
    LaunchedEffect(scroll, keeper) {
        snapshotFlow { Triple(scroll.value, scroll.maxValue, scroll.isScrollInProgress) }
            .collect { (value, maxValue, dragging) -> keeper.onScroll(value, maxValue, dragging) }
    }
    return scroll to keeper
}
