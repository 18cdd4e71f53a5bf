/*
 * Streams one invite round's remote state into a producer channel, forwarding the scope's shared
 * poll when signed in.
 */
package om.tikram.app.data.live

import kotlinx.coroutines.channels.ProducerScope

import om.tikram.app.data.model.InviteRound
import om.tikram.app.data.repo.Remote

internal suspend fun ProducerScope<Remote<InviteRound>>.collectInviteRound(
    backend: LiveTikramBackend,
    id: String,
    scope: LiveTikramBackend.PollScope,
) {
    if (scope.signedIn) {
        val flow = backend.inviteRoundPolls[LiveTikramBackend.RoundPollKey(scope, id)]
        flow.collect(InviteRoundCollector(this))
    } else {
        // Signed-out scopes only report loading; nothing else is sent.
        send(Remote.Loading)
    }
}
