package om.tikram.app.flow

import kotlinx.coroutines.delay
import om.tikram.app.data.repo.Polling

/** Waits the load-retry backoff for the given attempt of a scoped load. */
internal suspend fun scopedLoadBackoff(attempt: Int) {
    // Uses the same schedule as rememberLoadBackoff, so both load paths wait alike.
    delay(Polling.backoffMs(attempt))
}
