/*
 * Drives one invite round's channel from the backend's stream of poll scopes.
 */
package om.tikram.app.data.live

import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.collectLatest

import om.tikram.app.data.model.InviteRound
import om.tikram.app.data.repo.Remote

internal suspend fun inviteRoundFlow(
    backend: LiveTikramBackend,
    id: String,
    channel: ProducerScope<Remote<InviteRound>>,
) {
    // collectLatest cancels the previous scope's collection when a newer scope arrives.
    backend.pollScopes().collectLatest { scope ->
        channel.collectInviteRound(backend, id, scope)
    }
}
