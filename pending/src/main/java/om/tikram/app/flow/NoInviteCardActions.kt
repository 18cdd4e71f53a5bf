/*
 * Three private suspend actions for a no-invite card share one shape: closing its invite round,
 * keeping it waiting, and loading round detail. Each runs a block keyed by the card's authority.
 * It rebuilds the current authority from the passed transcript binding, spec epoch, transcript
 * epoch list, local card epoch, view and authority, then compares it by equality with the card's
 * authority. A mismatch throws AuthIdentityChangedException, and no matching call is made. A match
 * forwards to the matching backend, and the block's result is returned.
 */
package om.tikram.app.flow

import om.tikram.app.data.model.CustomerRoundDetail
import om.tikram.app.data.model.InviteRound
import om.tikram.app.data.model.NoInviteExpiryAttempt
import om.tikram.app.data.net.AuthIdentityChangedException
import om.tikram.app.feature.ask.NoInviteCardAuthority

// Each no-invite card operation runs under the request context of the card's authority.
private suspend fun closeNoInviteCard(
    model: FlowModel,
    authority: NoInviteCardAuthority,
    waitId: String,
    attempt: NoInviteExpiryAttempt,
    modelTranscriptBinding: TranscriptBinding,
    modelSpecEpoch: Int,
    noInviteTranscriptEpoch: List<Pair<String, Long>>,
    noInviteLocalCardEpoch: String,
    view: AskView,
    noInviteAuthority: NoInviteCardAuthority,
): InviteRound = model.backend.ask.withRequestContext(authority.contextKey) {
    // Abort when the card's authority no longer matches the current one.
    if (
        currentNoInviteAuthority(
            modelTranscriptBinding,
            model,
            modelSpecEpoch,
            noInviteTranscriptEpoch,
            noInviteLocalCardEpoch,
            view,
            noInviteAuthority,
        ) != authority
    ) {
        // Thrown before any matching call, so a card whose authority is stale sends nothing to the
        // backend.
        throw AuthIdentityChangedException()
    }
    // The InviteRound reported for this wait and attempt becomes the block's value and so the
    // function's return value.
    model.backend.matching.closeInviteRound(waitId, attempt)
}

/**
 * Same guard as closing, but the backend is asked to keep the wait open for this attempt instead.
 */
private suspend fun keepWaitingNoInviteCard(
    model: FlowModel,
    authority: NoInviteCardAuthority,
    waitId: String,
    attempt: NoInviteExpiryAttempt,
    modelTranscriptBinding: TranscriptBinding,
    modelSpecEpoch: Int,
    noInviteTranscriptEpoch: List<Pair<String, Long>>,
    noInviteLocalCardEpoch: String,
    view: AskView,
    noInviteAuthority: NoInviteCardAuthority,
): InviteRound = model.backend.ask.withRequestContext(authority.contextKey) {
    // Abort when the card's authority no longer matches the current one.
    if (
        currentNoInviteAuthority(
            modelTranscriptBinding,
            model,
            modelSpecEpoch,
            noInviteTranscriptEpoch,
            noInviteLocalCardEpoch,
            view,
            noInviteAuthority,
        ) != authority
    ) {
        throw AuthIdentityChangedException()
    }
    model.backend.matching.keepWaiting(waitId, attempt)
}

/**
 * Takes no wait id or attempt, because the round to describe comes from the card's authority
 * itself.
 */
private suspend fun detailNoInviteCard(
    model: FlowModel,
    authority: NoInviteCardAuthority,
    modelTranscriptBinding: TranscriptBinding,
    modelSpecEpoch: Int,
    noInviteTranscriptEpoch: List<Pair<String, Long>>,
    noInviteLocalCardEpoch: String,
    view: AskView,
    noInviteAuthority: NoInviteCardAuthority,
): CustomerRoundDetail = model.backend.ask.withRequestContext(authority.contextKey) {
    // Abort when the card's authority no longer matches the current one.
    if (
        currentNoInviteAuthority(
            modelTranscriptBinding,
            model,
            modelSpecEpoch,
            noInviteTranscriptEpoch,
            noInviteLocalCardEpoch,
            view,
            noInviteAuthority,
        ) != authority
    ) {
        throw AuthIdentityChangedException()
    }
    // Looks the round up by the authority's roundId, passing limit = 1.
    model.backend.matching.customerRoundDetail(authority.roundId, limit = 1)
}
