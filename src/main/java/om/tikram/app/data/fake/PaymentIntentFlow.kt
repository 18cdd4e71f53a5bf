package om.tikram.app.data.fake

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

import om.tikram.app.data.model.PaymentIntent
import om.tikram.app.data.repo.Remote

/** Emit loading first, then the intent each [FakeTikramBackend.tickMs]
 * while it runs, stopping after the finished emission.
 * Each ready emission is wrapped in [Remote.Ready]. */
internal fun FakeTikramBackend.paymentIntentFlow(): Flow<Remote<PaymentIntent>> = flow {
    emit(Remote.Loading)
    while (true) {
        val current = intentState.value
        emit(Remote.Ready(current))
        // Checked after emitting, so collectors always receive the finished intent before the flow
        // completes.
        if (current.finished) break
        // States that change within one tick are not emitted.
        delay(tickMs)
    }
}
