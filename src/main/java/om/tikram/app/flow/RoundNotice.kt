package om.tikram.app.flow

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import om.tikram.app.R
import om.tikram.app.data.model.InviteRound
import om.tikram.app.design.bidiIsolate
import om.tikram.app.feature.match.NoOffersUi

/**
 * Milliseconds left in the invite round, following the elapsed clock, or `null` when there is
 * no round.
 */
@Composable
fun rememberRoundRemaining(round: InviteRound?): Long? {
    // The clock's state changes each tick, so this recomposes and the remaining time is worked out
    // again from the same received values.
    val nowMs by rememberElapsedClock()
    return round?.let {
        roundRemainingMs(
            closesInS = it.closesInS,
            receivedElapsedMs = it.closesReceivedElapsedRealtimeMs,
            nowElapsedMs = nowMs,
        )
    }
}

/**
 * The notice shown when the round has no offers, or `null` when no line applies.
 *
 * [detailAtOpen] holds the invited count first seen for this round, so the copy can tell
 * whether more tradesmen have been asked since.
 */
@Composable
fun rememberNoOffersNotice(
    model: FlowModel,
    round: InviteRound?,
    remaining: Long?,
): NoOffersUi? {
    val nowMinutes = rememberMinuteNow()
    // Reset whenever the round changes.
    val roundKeyFor = round?.id
    // Keyed on the round id, so a new round starts with no reading and a later round's count is
    // never compared with an earlier round's.
    var detailAtOpen by remember(roundKeyFor) { mutableStateOf<Int?>(null) }
    val askedBefore = round?.funnel?.invited
    val status = round?.status
    // Runs again when the round, the invited count or the status changes. The null check means
    // only the first usable reading sticks for the round.
    LaunchedEffect(roundKeyFor, askedBefore, status) {
        // Only the first reading from a known, not topped-up round is kept.
        if (detailAtOpen == null && askedBefore != null && status != null && status != "topped_up") detailAtOpen = askedBefore
    }
    val line = round?.let { r ->
        noOfferLine(
            r.status,
            OfferStep.liveCount(r, nowMinutes),
            remaining,
            askedBefore,
            detailAtOpen,
        )
    }
    val specId = model.specId
    // The spec is only loaded while there is a line to caption, for its requested time.
    val specResult by rememberLoad(specId, line != null) {
        if (specId != null && line != null) model.backend.ask.jobSpec(specId) else null
    }
    // The early return comes after every remember call, so each composition makes those calls in
    // the same order.
    line ?: return null
    val whenWords = requestedTime(specResult.valueOrNull)
    val title = if (whenWords != null) {
        stringResource(R.string.p0_mti_none_at, bidiIsolate(whenWords))
    } else {
        stringResource(R.string.p0_mti_none)
    }
    val body = when (line) {
        NoOfferLine.AskedOneMore -> stringResource(R.string.p0_mti_asked_one)
        NoOfferLine.AskedMore -> stringResource(R.string.p0_mti_asked_more)
        NoOfferLine.StillAsking -> stringResource(R.string.p0_mti_still)
        NoOfferLine.Closed -> stringResource(R.string.p0_mti_closed)
    }
    return NoOffersUi(title = title, body = body)
}
