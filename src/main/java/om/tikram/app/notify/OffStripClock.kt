package om.tikram.app.notify

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Shows the strip on an [OFF_STRIP_ROUTES] screen when something is due, and
 * hides it again after [durationMs].
 */
class OffStripClock(
    private val scope: CoroutineScope,
    private val durationMs: Long = 8_000,
) {
    val shown: MutableState<Boolean> = mutableStateOf(false)
    private var hide: Job? = null

    fun onScreen(route: String?, dueNow: () -> Boolean) {
        // dueNow runs only on off-strip routes. Leaving the screen does not hide the strip; only
        // the timer does.
        if (route in OFF_STRIP_ROUTES && dueNow()) show()
    }

    private fun show() {
        shown.value = true
        // Cancelling the earlier timer makes a repeat show last the full durationMs instead of
        // ending early.
        hide?.cancel()
        hide = scope.launch {
            delay(durationMs)
            shown.value = false
        }
    }
}
