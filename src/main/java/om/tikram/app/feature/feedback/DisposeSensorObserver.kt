/*
 * Undoes a lifecycle-bound shake-sensor setup when the enclosing Compose effect leaves.
 */
package om.tikram.app.feature.feedback

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

class DisposeSensorObserver(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val sensor: ShakeSensor,
) : DisposableEffectResult {
    /**
     * Removes the observer first, so no later lifecycle event reaches the stopped sensor.
     */
    override fun dispose() {
        lifecycle.removeObserver(observer)
        sensor.stop()
    }
}
