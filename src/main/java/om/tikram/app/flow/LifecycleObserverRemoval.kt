package om.tikram.app.flow

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

/** Removes the lifecycle observer when the voice layer leaves composition. */
internal class LifecycleObserverRemoval(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        // Without this the lifecycle keeps the observer, and whatever it captures, after leaving
        // composition.
        lifecycle.removeObserver(observer)
    }
}
