package om.tikram.app.flow

import androidx.compose.runtime.MutableState
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Runs a refresh, then clears the refreshing flag and reopens the gate.
 * The gate must close even if the refresh throws or the caller's scope is
 * cancelled: a `try`/`finally` covers both.
 */
suspend fun requestRefreshGate(
    afterRefresh: () -> Unit,
    gate: AtomicBoolean,
    refreshing: MutableState<Boolean>,
) {
    try {
        refreshRequestData(::requestRefreshPoll, afterRefresh)
    } finally {
        // Both resets run after success, failure or cancellation.
        refreshing.value = false
        // Reopened after the flag is cleared, so a refresh that gets in next keeps its refreshing
        // flag set.
        gate.set(false)
    }
}
