/*
 * Sends one server push into a producer's channel, suspending while the channel's buffer is full.
 */
package om.tikram.app.data.msg

import kotlinx.coroutines.channels.ProducerScope
import om.tikram.app.events.ServerPush

internal suspend fun emitPush(scope: ProducerScope<ServerPush>, push: ServerPush) {
    scope.send(push)
}
