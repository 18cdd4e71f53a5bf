package om.tikram.app.data.live

import kotlinx.coroutines.channels.Channel

/**
 * Suspends until the channel signals newer messages.
 */
internal suspend fun awaitNewerMessages(newerMessages: Channel<Unit>) {
    // Consumes one signal; a closed channel makes this throw instead.
    newerMessages.receive()
}
