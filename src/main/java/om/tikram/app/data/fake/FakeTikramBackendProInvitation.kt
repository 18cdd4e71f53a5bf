package om.tikram.app.data.fake

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import om.tikram.app.data.model.InviteRound
import om.tikram.app.data.model.LeadView
import om.tikram.app.data.repo.Remote

/** The professional's lead: loading first, then the current view every tick until it is finished. */
internal fun FakeTikramBackend.proInvitation(): Flow<Remote<LeadView>> = flow {
    // Loading comes first. The finished view is still emitted before the flow completes.
    emit(Remote.Loading)
    var view = leadResponse()
    emit(Remote.Ready(view))
    while (!view.finished) {
        delay(tickMs)
        view = leadResponse()
        emit(Remote.Ready(view))
    }
}

/** An invite round that is re-read every tick until it is finished. */
internal fun inviteRoundFlow(backend: FakeTikramBackend): Flow<Remote<InviteRound>> = flow {
    emit(Remote.Loading)
    do {
        val round = backend.inviteRoundResponse()
        emit(Remote.Ready(round))
        // The finished round is emitted before the check, so collectors always see the final
        // state, and no delay follows it.
        if (round.finished) return@flow
        delay(backend.tickMs)
    } while (true)
}

/**
 * The customer's side: a little after the pro's offer goes, the customer books it, as paying does,
 * so the lead is revealed with its job and the pro's job follows.
 */
internal fun FakeTikramBackend.customerTakesSentOffer() {
    if (proSentOffer == null || awarded || ++proSentOfferReads < 2) return
    awarded = true
    jobState.value = f.job("booked", "confirmed")
    intentState.value = f.intent("authorised", 8000L)
    leadState.value = f.lead("revealed")
}
