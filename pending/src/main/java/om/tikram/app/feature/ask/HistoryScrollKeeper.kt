package om.tikram.app.feature.ask

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow

/**
 * Keeps the scroll position of each request's transcript, keyed by request.
 *
 * A plain object rather than Compose state: it is read and written while scrolling,
 * never rendered.
 */
class HistoryScrollMemory {
    private val positions = mutableMapOf<String, Int>()

    /** Where [key]'s transcript was left, or 0 if it has never been opened. */
    fun rememberedAt(key: String): Int = positions[key] ?: 0

    fun remember(
        key: String,
        value: Int,
    ) {
        positions[key] = value
    }
}

/**
 * Tracks one transcript's scroll for [HistoryScrollMemory].
 *
 * It is not persisted across process death (the memory is in-memory); it keeps the
 * position a request was left at within a session.
 */
internal class RequestScrollKeeper(
    private val memory: HistoryScrollMemory,
    private val key: String,
) {
    // The request last restored; the position is re-seeded when it changes.
    private var rememberedKey: String? = null

    // The position to restore, or null when there is none. Applied only once the
    // transcript is tall enough to hold it, so it is not clamped to a shorter layout.
    private var wantedRestoreAt: Int? = null

    // The scroll extent last reported. Growth while following the live end scrolls to the
    // new bottom. Starts at Int.MAX_VALUE so the first layout is not taken for growth.
    private var requestMaxAtLastReport = Int.MAX_VALUE

    // Whether the reader is following the newest line, so a new reply is scrolled into view.
    private var followLive = true

    /** When [key] changes, the remembered position for it (0 if none); 0 otherwise. */
    fun restoreFor(key: String): Int {
        // Repeated calls for the same request return 0, so a recomposition does not restore the
        // position a second time.
        if (rememberedKey == key) return 0
        rememberedKey = key
        val restore = memory.rememberedAt(key)
        // A position of 0 is the top, so there is nothing to apply later.
        wantedRestoreAt = restore.takeIf { it != 0 }
        // Reset so the new request's first layout is not taken for growth.
        requestMaxAtLastReport = Int.MAX_VALUE
        followLive = true
        return restore
    }

    fun onLayout(maxValue: Int): Int? {
        val restore = wantedRestoreAt
        // A wanted position of 800 waits while the extent is 500 and is returned once the extent
        // reaches 900, so it is never clamped.
        if (restore != null && maxValue >= restore) {
            wantedRestoreAt = null
            return restore
        }
        // Growth past the last extent while following scrolls to the new bottom: 400 growing to
        // 520 returns 520.
        if (maxValue > requestMaxAtLastReport && followLive) return maxValue
        requestMaxAtLastReport = maxValue
        return null
    }

    fun onScroll(value: Int, maxValue: Int, inProgress: Boolean) {
        memory.remember(key, value)
        // A drag stops following, and reaching the bottom starts it again.
        if (inProgress) followLive = false
        if (value == maxValue) followLive = true
    }
}

/**
 * Remembers the scroll state of the transcript for [key] and the keeper that tracks it.
 *
 * One effect hands each new scroll extent to the keeper and scrolls to the position it
 * asks for; the other reports every scroll change to the keeper.
 */
@Composable
internal fun rememberRequestScroll(
    key: String,
    memory: HistoryScrollMemory,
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
