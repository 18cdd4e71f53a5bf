package om.tikram.app.events

import kotlinx.coroutines.channels.Channel

/** Suspends until a signal arrives on [pause]. */
internal suspend fun pauseUntilSignal(pause: Channel<Unit>) {
    // Suspends for as long as no signal is sent, and throws if [pause] is closed.
    pause.receive()
}
