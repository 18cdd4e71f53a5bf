package om.tikram.app.flow

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import kotlinx.coroutines.flow.flowOf
import om.tikram.app.data.repo.Remote

/**
 * The invite screen of the followed round (`mt-invite`): the round is read here for the model (its
 * live offers, the time left, the no-offers notice), the first live offer moves on to the offers,
 * and the round's job is loaded for the screen and its cancel control.
 */
@Composable
fun InviteRoute(model: FlowModel, back: () -> Unit, replace: (String) -> Unit) {
    val remote = rememberRound(model)
    // A round value is ignored while it is not the followed one.
    val round = remote.valueOrNull?.takeIf { it.id == model.roundId }
    val remaining = rememberRoundRemaining(round)
    val notice = rememberNoOffersNotice(model, round, remaining)
    val now = rememberMinuteNow()
    val live = round?.offers?.filter { OfferStep.selectable(it, now) }.orEmpty()
    // Written while composing, so the screen below reads this round in the same pass.
    model.inviteRound = round
    model.roundLoading = remote is Remote.Loading
    model.roundSecondsLeft = remaining
    model.candidates = live
    model.noOffers = notice
    LaunchedEffect(live.size) { if (live.isNotEmpty()) replace("mt-offers") }
    val jobId = round?.jobId ?: model.jobId
    val job by rememberRemote(jobId) { if (jobId == null) flowOf(Remote.Loading) else model.backend.jobs.job(jobId) }
    RemoteContent(job, model::retry, back) { j ->
        InviteRoute(j, model, back, toThread = { replace("ak-describe") }, replace)
    }
}
