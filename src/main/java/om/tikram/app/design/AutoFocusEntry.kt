package om.tikram.app.design

import androidx.lifecycle.Lifecycle
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine

/**
 * Decides when a field should take focus on entry. [turns] emits true while the
 * lifecycle is at least RESUMED and the window holds focus, until
 * [markFocused] has been called.
 */
class AutoFocusEntry {
    /** True once [markFocused] has been called; never goes back to false. */
    var focused = false
        /**
         * Only [markFocused] can set this, so the latch is one-way.
         */
        private set

    fun shouldFocus(enabled: Boolean, resumed: Boolean, windowFocused: Boolean): Boolean =
        enabled && resumed && windowFocused && !focused

    fun markFocused() { focused = true }

    /**
     * combine emits only after both flows have emitted once. Every new pair re-reads [focused], so
     * emissions after [markFocused] are false.
     */
    fun turns(states: Flow<Lifecycle.State>, windowFocused: Flow<Boolean>): Flow<Boolean> =
        combine(states, windowFocused) { state, window ->
            shouldFocus(
                enabled = true, resumed = state.isAtLeast(Lifecycle.State.RESUMED),
                windowFocused = window,
            )
        }
}
