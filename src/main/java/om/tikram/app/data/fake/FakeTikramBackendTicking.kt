package om.tikram.app.data.fake

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import om.tikram.app.data.repo.Remote

// Emits `Remote.Loading` once, then the freshly computed [value] every [tickMs], forever.
internal fun <T> FakeTikramBackend.ticking(value: () -> T): Flow<Remote<T>> = flow {
    emit(Remote.Loading)
    // The delay follows the emit, so the first Ready arrives at once; the loop never ends, so the
    // collector must cancel.
    while (true) { emit(Remote.Ready(value())); delay(tickMs) }
}
