/*
 * Removes the observer from the lifecycle when Compose disposes the DisposableEffect that returned
 * this object, so the observer stops getting lifecycle events.
 */
package om.tikram.app.flow

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

class LifecycleObserverDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
    }
}
