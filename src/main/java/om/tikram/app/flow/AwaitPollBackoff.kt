/*
 * Suspends for the delay Polling.backoffMs returns for the given failure count.
 */
package om.tikram.app.flow

import kotlinx.coroutines.delay
import om.tikram.app.data.repo.Polling

internal suspend fun awaitPollBackoff(failures: Int) {
    delay(Polling.backoffMs(failures))
}
