package om.tikram.app.flow

import kotlin.coroutines.cancellation.CancellationException
import om.tikram.app.data.repo.TikramBackend

/**
 * One account's gate for a call: [allowed] runs it under the auth [generation] only while [current]
 * holds, checked inside the generation's scope; a stale call ends as a cancellation, so it never
 * shows as a load or save failure.
 */
internal class ActiveAccountGate(
    private val backend: TikramBackend,
    private val generation: Long,
    private val current: () -> Boolean,
) {
    suspend fun <T> allowed(call: suspend () -> T): T = backend.ask.withAuthGeneration(generation) {
        if (!current()) throw CancellationException("Stale account request")
        call()
    }
}

/** The gate of the account signed in at [generation]; [account] names whose call it is. */
internal fun TikramBackend.activeAccountGate(
    generation: Long,
    @Suppress("UNUSED_PARAMETER") account: String,
    current: () -> Boolean,
): ActiveAccountGate = ActiveAccountGate(this, generation, current)
