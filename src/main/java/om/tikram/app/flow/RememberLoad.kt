package om.tikram.app.flow

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import om.tikram.app.data.repo.Polling
import om.tikram.app.data.repo.Remote

/**
 * A one-shot read keyed on [keys]: Loading, then the value. A transient failure is shown as
 * Failed and read again after the backoff; a terminal one stays shown. New keys start over.
 */
@Composable
fun <T> rememberLoad(vararg keys: Any?, load: suspend () -> T): State<Remote<T>> =
    produceState<Remote<T>>(Remote.Loading, *keys) {
        loadWithRetry({ value = it }, load, ::rememberLoadBackoff)
    }

/**
 * [rememberLoad] for a read that belongs to [scope] (the active context or list). A reload on new
 * [keys] keeps the last value of the same scope on screen; a new scope drops it, so one context's
 * data never shows under another.
 */
@Composable
fun <T> rememberScopedLoad(scope: Any?, vararg keys: Any?, load: suspend () -> T): State<Remote<T>> {
    val state = remember(scope) { mutableStateOf<Remote<T>>(Remote.Loading) }
    LaunchedEffect(scope, *keys) {
        loadWithRetry({ state.value = it.keepingLast(state.value) }, load, ::scopedLoadBackoff)
    }
    return state
}

/** A live value keyed on [keys]: the [Remote]s the flow [fetch] gives. New keys start over. */
@Composable
fun <T> rememberRemote(vararg keys: Any?, fetch: () -> Flow<Remote<T>>): State<Remote<T>> =
    produceState<Remote<T>>(Remote.Loading, *keys) {
        fetch().collect { value = it }
    }

/**
 * [rememberRemote] for a live value that belongs to [scope]: on new [keys] the last value of the
 * same scope stays on screen while the new flow loads; a new scope drops it.
 */
@Composable
fun <T> rememberScopedRemote(scope: Any?, vararg keys: Any?, fetch: () -> Flow<Remote<T>>): State<Remote<T>> {
    val state = remember(scope) { mutableStateOf<Remote<T>>(Remote.Loading) }
    LaunchedEffect(scope, *keys) {
        fetch().collect { state.value = it.keepingLast(state.value) }
    }
    return state
}

/**
 * Pull-to-refresh for the request lists: whether a refresh runs, and the action that starts one.
 * A pull while one runs is ignored; each refresh makes every open poller read again
 * ([requestRefreshPoll]) and then calls [afterRefresh].
 */
@Composable
fun rememberRequestRefresh(afterRefresh: () -> Unit = {}): Pair<Boolean, () -> Unit> {
    val scope = rememberCoroutineScope()
    val refreshing = remember { mutableStateOf(false) }
    val gate = remember { AtomicBoolean(false) }
    val start = remember(scope, afterRefresh) {
        {
            if (gate.compareAndSet(false, true)) {
                refreshing.value = true
                scope.launch { requestRefreshGate(afterRefresh, gate, refreshing) }
            }
            Unit
        }
    }
    return refreshing.value to start
}

/** Runs one refresh pass with [poll], then [afterRefresh]. */
suspend fun refreshRequestData(poll: suspend () -> Unit, afterRefresh: () -> Unit) {
    poll()
    afterRefresh()
}

/** A Loading or a Failed without a value carries on showing what [shown] held. */
private fun <T> Remote<T>.keepingLast(shown: Remote<T>): Remote<T> {
    val last = shown.valueOrNull ?: return this
    return when (this) {
        is Remote.Loading -> Remote.Ready(last)
        is Remote.Failed -> if (this.last == null) Remote.Failed(error, last) else this
        is Remote.Ready -> this
    }
}

/** Reads once; transient failures are read again after [backoff], terminal ones end the load. */
private suspend fun <T> loadWithRetry(
    publish: (Remote<T>) -> Unit,
    load: suspend () -> T,
    backoff: suspend (Int) -> Unit,
) {
    var attempt = 0
    while (true) {
        try {
            publish(Remote.Ready(load()))
            return
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (e: Exception) {
            publish(Remote.Failed(e, null))
            if (!Polling.retryable(e)) return
            backoff(++attempt)
        }
    }
}
