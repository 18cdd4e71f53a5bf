/*
 * Refreshes a shared server-time estimate every 30 seconds until the calling coroutine is
 * cancelled.
 */
package om.tikram.app.flow

import android.os.SystemClock
import androidx.compose.runtime.MutableLongState
import kotlinx.coroutines.delay

internal suspend fun trackingRouteDistanceClock(
    serverDate: Long?,
    serverDateReceived: Long?,
    distanceClockMs: MutableLongState,
) {
    while (true) {
        // Long.MIN_VALUE marks that no server time could be derived.
        distanceClockMs.longValue =
            trackingServerNowEpochMs(serverDate, serverDateReceived, SystemClock.elapsedRealtime()) ?: Long.MIN_VALUE
        delay(30_000L)
    }
}
