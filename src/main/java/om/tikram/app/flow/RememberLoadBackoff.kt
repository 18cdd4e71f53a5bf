package om.tikram.app.flow

import kotlinx.coroutines.delay
import om.tikram.app.data.repo.Polling

/** Waits the load-retry backoff for the given attempt. */
suspend fun rememberLoadBackoff(attempt: Int) {
    // Cancelling the caller ends this wait early, since delay is cancellable.
    delay(Polling.backoffMs(attempt))
}
