/*
 * Wraps a lifecycle and its observer so that disposing this Compose effect result removes that
 * observer from that lifecycle.
 */
package om.tikram.app.feature.onboarding

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

internal class LifecycleObserverDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() = lifecycle.removeObserver(observer)
}
