/*
 * Keeps the distance clock ticking only while a sample time exists and the lifecycle is STARTED.
 */
package om.tikram.app.flow

import androidx.compose.runtime.MutableLongState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle

internal suspend fun trackingRouteSampled(
    sampledAt: String?,
    lifecycle: Lifecycle,
    serverDate: Long?,
    serverDateReceived: Long?,
    distanceClockMs: MutableLongState,
) {
    if (sampledAt != null) {
        // Cancels the loop on stop and restarts it on start.
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            trackingRouteDistanceClock(serverDate, serverDateReceived, distanceClockMs)
        }
    }
}
