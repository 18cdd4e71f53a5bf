package om.tikram.app.flow

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * A small single-flight cache over a suspending `load`. The first [get] starts one async load in
 * [scope]; every concurrent or later [get] awaits that same [Deferred], including its failure.
 */
class AsyncSingleFlightCache<T>(
    private val scope: CoroutineScope,
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO,
) {
    /**
     * Guards the check-and-set of result, so two concurrent first callers cannot both start a
     * load.
     */
    private val mutex = Mutex()
    private var result: Deferred<T>? = null
    suspend fun get(load: suspend () -> T): T {
        // result is never cleared, so a failed load is rethrown to every later caller. The load
        // runs in scope, so a cancelled caller does not cancel it.
        val pending = mutex.withLock { result ?: scope.async(dispatcher) { load() }.also { result = it } }
        // Awaited outside the lock, so other callers can reach the same Deferred meanwhile.
        return pending.await()
    }
}
