/*
 * Removes the given lifecycle observer when a Compose disposable effect is disposed, so the
 * observer does not outlive that effect.
 */
package om.tikram.app.feature.ask

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class NoInviteWaitObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
