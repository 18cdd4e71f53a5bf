package om.tikram.app.data.msg

import kotlinx.coroutines.channels.ProducerScope
import om.tikram.app.events.ServerPush

/** Forwards every push from [MsgChannel.pushes] into the live push channel flow. */
internal suspend fun MsgChannel.forwardLivePushes(scope: ProducerScope<ServerPush>) {
    // Suspends until pushes completes, applying backpressure from slow consumers.
    pushes.collect { emitPush(scope, it) }
}
