package om.tikram.app.data.fake

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import om.tikram.app.data.model.InviteRound
import om.tikram.app.data.repo.Remote

/**
 * Emits [Remote.Loading], then polls the invite round every [FakeTikramBackend.tickMs] until it is
 * finished. Until the backend is awarded, each poll advances the round (capped at 4) with 600 left
 * for confirmation; once awarded, round 4 is reported with status `"awarded"` and nothing left.
 */
internal suspend fun FlowCollector<Remote<InviteRound>>.emitInviteRounds(backend: FakeTikramBackend) {
    emit(Remote.Loading)
    while (true) {
        // Counting stops once awarded, so roundPolls stops growing after the award.
        if (!backend.awarded) backend.roundPolls++
        val round =
            if (backend.awarded) {
                backend.f.inviteRound(
                    4,
                    "awarded",
                    0L,
                    backend.roundReceivedElapsedRealtimeMs,
                )
            } else {
                // The round follows the poll count, capped at 4: polls 1, 2, 3, 4, 5 report rounds
                // 1, 2, 3, 4, 4.
                backend.f.inviteRound(
                    minOf(4, backend.roundPolls),
                    closesInS = 600L,
                    closesReceivedElapsedRealtimeMs = backend.roundReceivedElapsedRealtimeMs,
                )
            }
        emit(Remote.Ready(round))
        // Only a finished round ends the flow; otherwise polling continues after each tick.
        if (round.finished) return
        delay(backend.tickMs)
    }
}
