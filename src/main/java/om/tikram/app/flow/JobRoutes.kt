package om.tikram.app.flow

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.flow.flowOf
import om.tikram.app.R
import om.tikram.app.data.model.InviteRound
import om.tikram.app.data.repo.Remote

private val DOTS: List<Pair<Float, Float>> = listOf(
    0.44f to 0.6f,
    0.72f to 0.5f,
    0.63f to 0.7f,
    0.77f to 0.66f,
    0.3f to 0.35f,
    0.2f to 0.5f,
    0.85f to 0.3f,
    0.55f to 0.25f,
    0.15f to 0.7f,
    0.9f to 0.8f,
)

/** The server statuses that mean the round is no longer an offer. */
private val SERVER_CLOSED = setOf("closed", "expired", "cancelled")

/** The round behind the model's round id, with local expiry applied. */
@Composable
internal fun rememberRound(model: FlowModel): Remote<InviteRound> {
    val roundId = model.roundId
    val round = rememberRemote(roundId) {
        // With no round id there is nothing to fetch, so the round stays Loading instead of
        // querying the backend.
        if (roundId == null) flowOf<Remote<InviteRound>>(Remote.Loading)
        else model.backend.matching.inviteRound(roundId)
    }

    val latest = round.value.valueOrNull
    // Keyed on id, status and reload tick, so a status change or reload restarts the follow; other
    // field changes do not.
    DisposableEffect(latest?.id, latest?.status, model.reloadTick) {
        // A cancelled round is followed to its replacement by the model.
        val job = latest
            ?.takeIf { it.status == "cancelled" }
            ?.let { model.followRequote(it) }

        onDispose {
            // Stops following the previous round when the keys change or the screen leaves
            // composition.
            job?.cancel()
        }
    }

    // Also keyed on the expired offer ids, so newly expired offers show without a fresh server
    // value.
    return remember(round.value, model.expiredOfferIds) {
        round.value.withLocalExpiry(model)
    }
}

private fun Remote<InviteRound>.withLocalExpiry(model: FlowModel): Remote<InviteRound> =
    when (this) {
        is Remote.Ready -> Remote.Ready(model.withLocalExpiry(value))
        is Remote.Failed -> Remote.Failed(error, last?.let { model.withLocalExpiry(it) })
        // Loading has no round to adjust; a Failed result keeps its last round, with expiry
        // applied too.
        Remote.Loading -> this
    }

/** Whether a round with this status and remaining time can still be shown as open. */
fun roundOpenForDetail(status: String?, remainingMs: Long?): Boolean =
    status in setOf("open", "topped_up", "inviting", "shortlisting") &&
        (remainingMs == null || remainingMs != 0L)

/** The re-quote notice, shown only for the requoted round. */
@Composable
internal fun requoteNotice(model: FlowModel, round: InviteRound): String? =
    if (round.id == model.requotedRoundId) stringResource(R.string.p0_requote_notice) else null
