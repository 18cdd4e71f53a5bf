package om.tikram.app.data.live

import om.tikram.app.data.model.InviteRound
import om.tikram.app.data.net.Fetched

internal class InviteRoundPollsFetch(
    private val backend: LiveTikramBackend,
    private val key: LiveTikramBackend.RoundPollKey,
) : suspend () -> Fetched<InviteRound> {
    /**
     * Only the key's roundId is used; the service call receives nothing else from it.
     */
    override suspend fun invoke(): Fetched<InviteRound> = backend.service.inviteRound(key.roundId)
}
