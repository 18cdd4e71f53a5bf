package om.tikram.app.flow

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Calls [onReturn] when the app comes back to the foreground after it was left (a place added in
 * another app, the settings), not when the observer is first added to a started lifecycle.
 */
internal class FinalLocationReturnObserver(private val onReturn: () -> Unit) : DefaultLifecycleObserver {
    private var left = false

    override fun onStop(owner: LifecycleOwner) {
        left = true
    }

    override fun onStart(owner: LifecycleOwner) {
        if (left) {
            left = false
            onReturn()
        }
    }
}
