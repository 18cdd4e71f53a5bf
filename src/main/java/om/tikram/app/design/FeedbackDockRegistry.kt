package om.tikram.app.design

import androidx.compose.runtime.Stable
import androidx.compose.ui.geometry.Rect

/**
 * Per-route state holder for the feedback dock.
 *
 * Slot anchors register themselves with this registry; readers query
 * [activeAnchor] to find where the dock should be placed.
 */
@Stable
class FeedbackDockRegistry constructor(
    /** Route name of the current screen, or null. */
    val route: String?,
    /** Whether the dock is enabled; when false nothing is registered. */
    val enabled: Boolean,
) {
    /**
     * Snapshot of every anchor that currently exists. Snapshot semantics trigger
     * recomposition of readers when an anchor appears, moves, or disappears.
     */
    private val entries = androidx.compose.runtime.mutableStateMapOf<FeedbackDockKey, FeedbackDockAnchor>()

    /** Default local navigation entry for standalone callers. */
    val defaultEntryId: String get() = route ?: "unscoped"

    /**
     * Whether any anchor is currently registered for the default entry.
     */
    val hasDock: Boolean get() = hasDock(defaultEntryId)

    /** Whether an anchor is registered for a particular local navigation-entry id. */
    fun hasDock(entryId: String = defaultEntryId): Boolean = enabled && entries.keys.any { it.entryId == entryId }

    /** Resolved anchor for the default entry (or null). */
    val activeAnchor: FeedbackDockAnchor? get() = activeAnchor(defaultEntryId)

    /** Resolved active anchor for the provided local navigation-entry id (or null). */
    fun activeAnchor(entryId: String = defaultEntryId): FeedbackDockAnchor? =
        if (!enabled) {
            // Readers get no anchor when disabled, whatever the map holds.
            null
        } else {
            // Tokens only grow, so the highest order is the most recently created slot for this
            // entry, even before its bounds are known.
            entries.entries
                .asSequence()
                .filter { it.key.entryId == entryId }
                .maxByOrNull { it.value.order }
                ?.value
        }

    /**
     * Registers one slot for the default entry.
     */
    fun attach(
        token: Long,
        kind: FeedbackDockKind,
    ) = attach(defaultEntryId, token, kind)

    /** Registers one slot for its owning local navigation entry, keeping any known bounds. */
    fun attach(
        entryId: String,
        token: Long,
        kind: FeedbackDockKind,
    ) {
        // Skipping attach also makes later updates no-ops, since update needs an existing key.
        if (!enabled) return
        val key = FeedbackDockKey(entryId, token)
        // Re-attaching the same key keeps its last bounds instead of resetting them to null.
        entries[key] = FeedbackDockAnchor(kind = kind, boundsInRoot = entries[key]?.boundsInRoot, order = token)
    }

    /**
     * Called whenever a slot reports new bounds. Passing the same bounds twice is a
     * no-op.
     */
    fun update(
        token: Long,
        bounds: Rect,
    ) = update(defaultEntryId, token, bounds)

    /** Records the placed slot's bounds for its owning local navigation entry. */
    fun update(
        entryId: String,
        token: Long,
        bounds: Rect,
    ) {
        val key = FeedbackDockKey(entryId, token)
        // Updates for keys that were never attached or already detached are dropped.
        val current = entries[key] ?: return
        // Skipping an equal write avoids a state change that would recompose readers.
        if (current.boundsInRoot == bounds) return
        entries[key] = current.copy(boundsInRoot = bounds)
    }

    /**
     * Drop an anchor when its host composable leaves the composition.
     */
    fun detach(token: Long) = detach(defaultEntryId, token)

    /** Removes one local-entry anchor when its host leaves composition. */
    fun detach(
        entryId: String,
        token: Long,
    ) {
        // Removing an absent key does nothing, so repeated detaches are harmless.
        entries.remove(FeedbackDockKey(entryId, token))
    }

    companion object {
        /**
         * Shared by all registries in the process; the first token is 1, and tokens never repeat
         * across registries.
         */
        private val nextToken = java.util.concurrent.atomic.AtomicLong(0)

        /** Allocate a fresh anchor token. Stable per composition via [androidx.compose.runtime.remember]. */
        fun newToken(): Long = nextToken.incrementAndGet()
    }
}
