package om.tikram.app.flow

import kotlin.coroutines.cancellation.CancellationException
import om.tikram.app.data.repo.Polling
import om.tikram.app.data.repo.Remote

/**
 * Publishes [initial], then reads up to [attempts] times: a value is published as Ready; a
 * transient failure is read again after [baseDelayMs] doubled per retry (through [sleep]), and the
 * last or a terminal failure is published as Failed.
 */
suspend fun <T> loadWithRetry(
    initial: Remote<T>,
    attempts: Int,
    baseDelayMs: Long,
    sleep: suspend (Long) -> Unit,
    load: suspend () -> T,
    publish: (Remote<T>) -> Unit,
) {
    publish(initial)
    var attempt = 0
    while (true) {
        try {
            publish(Remote.Ready(load()))
            return
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (e: Exception) {
            attempt++
            if (attempt >= attempts || !Polling.retryable(e)) {
                publish(Remote.Failed(e, null))
                return
            }
            sleep(baseDelayMs shl (attempt - 1))
        }
    }
}
