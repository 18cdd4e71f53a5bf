/*
 * Shows a technician's reviews by reading the technician id, round id, category and language from
 * the FlowModel, finding that technician's offer in the invite round, and loading review pages
 * keyed by technician, category and reload tick. Two remembered states, an override list and a
 * pulling flag, carry the same keys and are shared with the content function's show-more and
 * scope-switch handlers. Client lists are paged or re-scoped synchronously into the override.
 * Server lists set the flag and launch a coroutine that is handed the override and the flag.
 * Reporting arms an offer concern and then navigates to "mt-concern".
 */
package om.tikram.app.feature.match

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import om.tikram.app.R
import om.tikram.app.data.model.Offer
import om.tikram.app.data.model.Review
import om.tikram.app.data.repo.Remote
import om.tikram.app.design.AppLanguage
import om.tikram.app.design.GhostButton
import om.tikram.app.flow.FlowModel
import om.tikram.app.flow.RemoteContent
import om.tikram.app.flow.StatusScreen
import om.tikram.app.flow.armOfferConcern
import om.tikram.app.flow.avatarFor
import om.tikram.app.flow.muscatDate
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
    // A null or blank id shows the missing-id screen and returns before any round or review load
    // is started.
    if (technicianId.isNullOrBlank()) {
        StatusScreen(
            Remote.Loading,
            null,
            true,
            title = stringResource(R.string.p0_missing_title),
            body = stringResource(R.string.p0_missing_body),
            action = { GhostButton(stringResource(R.string.sh_control_back), back) },
            back = back,
        )
        return
    }

    val roundId = model.roundId
    // With no round id the fetch is a flow of Loading alone, so activeOffer stays null until the
    // model has a round id.
    val roundState by rememberRemote(roundId, fetch = { roundId?.let { model.backend.matching.inviteRound(it) } ?: flowOf(Remote.Loading) })
    // Falls back to the chosen offer when the technician has no offer in the round.
    val activeOffer = roundState.valueOrNull?.offers?.let { offers -> offers.firstOrNull { it.technician?.id == technicianId } ?: offers.firstOrNull { it.id == model.chosenOfferId } }
    val category = model.category
    // Putting reloadTick in the keys makes a bump reload the reviews; the override and pulling
    // states below use the same keys, so they are recreated empty at the same moment.
    val reviewsState by rememberLoad(technicianId, category, model.reloadTick) {
        loadReviews(category) { cursor, scopeCategory -> fetchReviewPage(model, technicianId, cursor, scopeCategory) }
    }
    // Starts as null so the loaded list shows until a show-more or scope switch produces a
    // replacement.
    val pulledReviewsOverride = remember(technicianId, category, model.reloadTick) { mutableStateOf<ReviewList?>(null) }
    val pullingReviews = remember(technicianId, category, model.reloadTick) { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val currentReviewsLocale = model.language
    // The retry lambda is remembered per model so RemoteContent receives the same callback object
    // across recompositions.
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

/**
 * The loaded reviews: the list a show-more or a scope switch pulled takes precedence over the
 * loaded one. Client lists page and switch scope locally; server lists fetch, one at a time.
 */
@Composable
private fun proReviewsRouteContent(
    category: String?,
    currentReviewsLocale: String,
    activeOffer: Offer?,
    back: () -> Unit,
    pullingReviews: MutableState<Boolean>,
    pulledReviewsOverride: MutableState<ReviewList?>,
    scope: CoroutineScope,
    model: FlowModel,
    technicianId: String,
    go: (String) -> Unit,
    toOffer: () -> Unit,
    loadedReviews: ReviewList,
) {
    // Once a pull has produced a list, it replaces the loaded one until the keys change.
    val viewed = pulledReviewsOverride.value ?: loadedReviews
    // A null category becomes an empty string, which then feeds the trade label, the header,
    // scoped requests and the concern.
    val jobCategory = category.orEmpty()
    val trade = tradeLabel(jobCategory, currentReviewsLocale)
    val rows = viewed.rows.map { reviewRow(it, currentReviewsLocale) }
    // Translated as soon as one row shows an original; rows without text get no note at all.
    val note = when {
        // Example: two rows with text and no original give NotAvailable; if either row has an
        // original, the note is Translated.
        rows.all { it.text == null } -> TranslationNote.None
        rows.any { it.original != null } -> TranslationNote.Translated
        else -> TranslationNote.NotAvailable
    }
    val ui = ProReviewsUiState(
        reviewsHeader(activeOffer, viewed.rating, viewed.reviewCount, jobCategory, currentReviewsLocale),
        rows,
        hasMore(viewed),
        pullingReviews.value,
        note,
        stringResource(AppLanguage.nativeName(currentReviewsLocale)),
        listOf(
            ReviewChipUi(
                ReviewScope.Category,
                if (reviewChipEnabled(viewed.categoryCount)) stringResource(R.string.mtr_chip_jobs, trade, viewed.categoryCount)
                else stringResource(R.string.mtr_chip_none, trade),
                viewed.scope == ReviewScope.Category,
                reviewChipEnabled(viewed.categoryCount),
            ),
            ReviewChipUi(
                ReviewScope.All,
                if (reviewChipEnabled(viewed.allCount)) stringResource(R.string.mtr_chip_all, viewed.allCount)
                else stringResource(R.string.mtr_chip_all_none),
                viewed.scope == ReviewScope.All,
                reviewChipEnabled(viewed.allCount),
            ),
        ),
        showTradeEmpty(viewed),
        viewed.allCount > 0,
    )
    val onMore = {
        // A tap while a page is loading, or with nothing left, does nothing.
        if (!pullingReviews.value && hasMore(viewed)) {
            // Client lists already hold their rows, so revealMore runs synchronously and the
            // pulling flag is never set.
            if (!viewed.server) {
                pulledReviewsOverride.value = revealMore(viewed)
            } else {
                // A server list without a next cursor does nothing here, and the flag stays false.
                viewed.nextCursor?.let { cursor ->
                    pullingReviews.value = true
                    // The Category scope requests the job's category, while All sends null so the
                    // request is not filtered.
                    val requested = if (viewed.scope == ReviewScope.Category) jobCategory else null
                    @Suppress("UNCHECKED_CAST")
                    val override = pulledReviewsOverride as MutableState<ReviewList>
                    scope.launch { loadMoreReviews(viewed, model, technicianId, cursor, requested, override, pullingReviews) }
                }
            }
        }
    }
    val onFilter = { next: ReviewScope ->
        if (!pullingReviews.value) {
            // The count belongs to the tapped chip's scope, not the current scope. reviewChipTap
            // combines whether that chip is enabled with whether it is already selected, and only
            // Switch acts.
            val count = if (next == ReviewScope.Category) viewed.categoryCount else viewed.allCount
            if (reviewChipTap(reviewChipEnabled(count), next == viewed.scope) == ReviewChipTap.Switch) {
                if (!viewed.server) {
                    pulledReviewsOverride.value = clientScope(viewed, next)
                } else {
                    // The flag is raised before the launch so that a second tap during the fetch
                    // fails the guard above.
                    pullingReviews.value = true
                    @Suppress("UNCHECKED_CAST")
                    val override = pulledReviewsOverride as MutableState<ReviewList>
                    scope.launch { refreshReviews(viewed, next, model, technicianId, jobCategory, override, pullingReviews) }
                }
            }
        }
    }
    // The concern is armed from the active offer, which may be null, and its technician's avatar
    // before navigating, so the concern screen finds it already set.
    val onReport = {
        armOfferConcern(model, activeOffer, technicianId, jobCategory, avatarFor(activeOffer?.technician))
        go("mt-concern")
    }
    ProReviewsScreen(ui, back, onMore, onFilter, onReport, toOffer)
}

/** A review as shown: the rating kept to 0..5, the date in Muscat time, the trade's label. */
@Composable
private fun reviewRow(r: Review, language: String): ProReviewUi = ProReviewUi(
    id = r.id,
    rating = r.rating.coerceIn(0, 5),
    date = muscatDate(r.date, language).ifBlank { r.date.substringBefore('T') },
    category = r.category,
    tradeLabel = r.category?.let { tradeLabel(it, language) },
    text = r.text,
    original = if (r.textTranslated == true) r.textOriginal?.trim()?.takeIf { it.isNotEmpty() } else null,
    originalRtl = r.textTranslated == true && !r.textOriginal.isNullOrBlank() && AppLanguage.isRtl(r.textLang),
)
