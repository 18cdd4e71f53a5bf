package om.tikram.app.feature.match

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.flow.flowOf
import om.tikram.app.R
import om.tikram.app.data.repo.Remote
import om.tikram.app.design.GhostButton
import om.tikram.app.flow.FlowModel
import om.tikram.app.flow.RemoteContent
import om.tikram.app.flow.StatusScreen
import om.tikram.app.flow.rememberLoad
import om.tikram.app.flow.rememberRemote

// Picks between a missing-id status screen and the reviews content for the model's current round and technician.
@Composable
fun ProReviewsRoute(
    model: FlowModel,
    back: () -> Unit,
    go: (String) -> Unit = {},
    toOffer: () -> Unit = back,
) {
    val technicianId = model.reviewTechnicianId
    // Blank counts as missing too; returning here keeps the round and review loaders from running
    // without a technician.
    if (technicianId.isNullOrBlank()) {
        StatusScreen(
            Remote.Loading,
            null,
            true,
            title = stringResource(R.string.p0_missing_title),
            body = stringResource(R.string.p0_missing_body),
            primary = { GhostButton(stringResource(R.string.sh_control_back), back) },
            onPrimary = back,
        )
        return
    }

    val roundId = model.roundId
    // With no round id the loader only emits Loading, so activeOffer stays null until a round
    // exists.
    val roundState by rememberRemote(roundId, loader = { roundId?.let { model.backend.matching.inviteRound(it) } ?: flowOf(Remote.Loading) })
    // Falls back to the chosen offer when the technician has no offer in the round.
    val activeOffer = roundState.valueOrNull?.offers?.let { offers -> offers.firstOrNull { it.technician?.id == technicianId } ?: offers.firstOrNull { it.id == model.chosenOfferId } }
    val category = model.category
    // Bumping model.reloadTick restarts this load.
    val reviewsState by rememberLoad(technicianId, category, model.reloadTick) {
        loadReviews(category) { cursor, pageSize -> model.backend.reviews.readyToPull(technicianId, cursor, pageSize) }
    }
    // Keyed like the reviews load, so a new technician, category or reload tick drops any pulled
    // override and pulling flag rather than showing stale pulled reviews.
    val pulledReviewsOverride = remember(technicianId, category, model.reloadTick) { mutableStateOf<ReviewList?>(null) }
    val pullingReviews = remember(technicianId, category, model.reloadTick) { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val currentReviewsLocale = model.language
    // Remembered per model so the retry callback keeps its identity across recompositions.
    RemoteContent(reviewsState, onRetry = remember(model) { { model.retry() } }, onBack = back) { loadedReviews ->
        proReviewsRouteContent(
            category = category,
            currentReviewsLocale = currentReviewsLocale,
            activeOffer = activeOffer,
            back = back,
            pullingReviews = pullingReviews,
            pulledReviewsOverride = pulledReviewsOverride,
            scope = scope,
            model = model,
            technicianId = technicianId,
            go = go,
            toOffer = toOffer,
            loadedReviews = loadedReviews,

        )
    }
}
