package om.tikram.app.feature.match

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import om.tikram.app.R
import om.tikram.app.data.model.Offer
import om.tikram.app.data.model.Review
import om.tikram.app.design.AppLanguage
import om.tikram.app.flow.armOfferConcern
import om.tikram.app.flow.avatarFor
import om.tikram.app.flow.FlowModel
import om.tikram.app.flow.muscatDate

/**
 * A rendered review row. Carries the viewer-language [text] plus, when the review was translated,
 * the original-language [original] and its [originalRtl] direction.
 * A review with no commentary at all has a null [text].
 */
data class ProReviewUi(
    val id: String,
    val rating: Int,
    val dateLabel: String,
    val category: String?,
    val categoryLabel: String?,
    val text: String?,
    val original: String?,
    val originalRtl: Boolean,
)

/** One scope toggle chip, with its label already resolved in the caller's composition. */
data class ReviewChipUi(val scope: ReviewScope, val label: String, val selected: Boolean, val enabled: Boolean)

/** The screen's inputs, with all labels already resolved. */
data class ProReviewsUiState(
    val header: ProReviewsHeader,
    val reviews: List<ProReviewUi>,
    val hasMore: Boolean,
    val loadingMore: Boolean,
    val translationNote: TranslationNote,
    val nativeLabel: String,
    val chips: List<ReviewChipUi>,
    val showTradeEmpty: Boolean,
    val hasAllReviews: Boolean,
)

/**
 * Reviews route. Loads the reviews for the selected offer and shows them; "load more" and the scope
 * chips either work on the loaded list or fetch from the server, depending on the list.
 */
@Composable
fun ProReviewsRoute(model: FlowModel, onBack: () -> Unit, onOffer: () -> Unit, onGo: (String) -> Unit = {}) {
    val ctx = LocalContext.current
    val prefs = remember(ctx) { AppPrefs(ctx) }
    // With no thread id the route composes nothing and starts no load.
    val id = model.threadId ?: return
    // Falls back to "ac" when no offer is selected, so the load and the trade chip always have a
    // category.
    val jobCategory = model.selectedOffer?.offer?.techCategory ?: "ac"
    val offer = model.selectedOffer?.offer
    val language = prefs.lang

    var state by remember { mutableStateOf<ReviewListState>(ReviewListState.Loading) }
    // loadingMore gates a repeat Show-more / chip tap while a fetch is in flight.
    val loadingMore = remember { mutableStateOf(false) }
    // override holds the post-load-more / post-scope-switch list; null = still showing the loaded one.
    val override = remember { mutableStateOf<ReviewList?>(null) }
    val scope = rememberCoroutineScope()

    // Keyed on id and category, so a change of either reloads from scratch and cancels a load
    // still in flight.
    LaunchedEffect(id, jobCategory) {
        val loaded = model.reviews(id, jobCategory)
        // Dropping the override keeps a stale show-more or scope-switch list from covering the
        // freshly loaded one.
        override.value = null
        state = if (loaded == null) ReviewListState.Error else ReviewListState.Ready(loaded)
    }

    when (val s = state) {
        ReviewListState.Loading -> ProReviewsLoadingScreen(onBack = onBack)
        // Retry goes back to Loading first, then repeats the same load as the initial effect.
        ReviewListState.Error -> ProReviewsErrorScreen(onBack = onBack, onRetry = {
            state = ReviewListState.Loading
            scope.launch {
                val loaded = model.reviews(id, jobCategory)
                override.value = null
                state = if (loaded == null) ReviewListState.Error else ReviewListState.Ready(loaded)
            }
        })
        is ReviewListState.Ready -> routeContent(
            jobCategory, language, offer, onBack, loadingMore, override, scope, model, id, onGo, onOffer, s.loaded,
        )
    }
}

// The Ready body of the route.
@Composable
private fun routeContent(
    jobCategory: String,
    language: String,
    offer: Offer?,
    onBack: () -> Unit,
    loadingMore: MutableState<Boolean>,
    override: MutableState<ReviewList?>,
    scope: CoroutineScope,
    model: FlowModel,
    id: String,
    onGo: (String) -> Unit,
    onToOffer: () -> Unit,
    loaded: ReviewList,
) {
    // A list produced by show-more or a scope switch takes precedence over the initial load.
    val viewed = override.value ?: loaded
    val trade = tradeLabel(jobCategory, language)
    val uiRows = viewed.rows.map { reviewUi(it, language) }
    val headerModel = reviewsHeader(offer, viewed.rating, viewed.reviewCount, jobCategory, language)
    val canMore = hasMore(viewed)
    val loading = loadingMore.value
    val allTextless = uiRows.all { it.text == null }
    // An empty list counts as all textless (all on empty is true), so it gets no note. Translated
    // wins as soon as one row has a shown original.
    val note = when { allTextless -> TranslationNote.None; uiRows.any { it.original != null } -> TranslationNote.Translated; else -> TranslationNote.NotAvailable }
    val nativeLabel = stringResource(AppLanguage.nativeName(language))
    val chips = reviewChips(viewed, trade)
    val tradeEmpty = showTradeEmpty(viewed)
    val allCount = viewed.allCount
    val ui = ProReviewsUiState(headerModel, uiRows, canMore, loading, note, nativeLabel, chips, tradeEmpty, allCount > 0)

    // Keyed on viewed, so the handler always reads the list currently on screen.
    val onShowMore = remember(loadingMore, viewed, override, jobCategory, scope, model, id) {
        {
            // Ignores taps while a fetch is running and once nothing more is left.
            if (!loadingMore.value && hasMore(viewed)) {
                if (!viewed.server) {
                    override.value = revealMore(viewed)
                } else {
                    // With no cursor the tap does nothing, and loadingMore is never set.
                    viewed.nextCursor?.let { cursor ->
                        loadingMore.value = true
                        // The trade filter goes only with Category scope; null asks for every
                        // trade.
                        val trade = if (viewed.scope == ReviewScope.Category) jobCategory else null
                        scope.launch { loadServerPage(viewed, model, id, cursor, trade, override, loadingMore) }
                    }
                }
            }
        }
    }
    val onChip = remember(loadingMore, viewed, override, scope, model, id, jobCategory) {
        { next: ReviewScope ->
            if (!loadingMore.value) {
                val count = if (next == ReviewScope.Category) viewed.categoryCount else viewed.allCount
                // Whether the tap switches depends on the tapped chip being enabled and on whether
                // its scope is already shown.
                if (reviewChipTap(reviewChipEnabled(count), next == viewed.scope) == ReviewChipTap.Switch) {
                    if (!viewed.server) {
                        override.value = clientScope(viewed, next)
                    } else {
                        loadingMore.value = true
                        scope.launch { loadServerScope(viewed, next, model, id, jobCategory, override, loadingMore) }
                    }
                }
            }
        }
    }
    val onOpenConcern = remember(model, offer, id, jobCategory, onGo) {
        {
            armOfferConcern(model, offer, id, jobCategory, avatarFor(offer?.technician))
            onGo("mt-concern")
        }
    }
    ProReviewsScreen(ui, onBack, onShowMore, onChip, onOpenConcern, onToOffer)
}

/** Scope-toggle chips with their enabled state and counted labels. */
@Composable
private fun reviewChips(v: ReviewList, trade: String): List<ReviewChipUi> {
    // The chip carries its count only when enabled; the enabled flag below uses the same test.
    val catLabel = if (reviewChipEnabled(v.categoryCount)) stringResource(R.string.mtr_chip_jobs, trade, v.categoryCount) else stringResource(R.string.mtr_chip_none, trade)
    val allLabel = if (reviewChipEnabled(v.allCount)) stringResource(R.string.mtr_chip_all, v.allCount) else stringResource(R.string.mtr_chip_all_none)
    return listOf(
        ReviewChipUi(ReviewScope.Category, catLabel, v.scope == ReviewScope.Category, reviewChipEnabled(v.categoryCount)),
        ReviewChipUi(ReviewScope.All, allLabel, v.scope == ReviewScope.All, reviewChipEnabled(v.allCount)),
    )
}

/**
 * The original-language text to show under a translated review, or null when the review is not
 * marked as translated (textTranslated != true) or has no non-blank original text.
 */
fun reviewOriginal(review: Review): String? =
    if (review.textTranslated == true) review.textOriginal?.trim()?.takeIf { it.isNotEmpty() } else null

/**
 * Whether the original-language line flows right-to-left: only when an original is actually shown
 * ([reviewOriginal] non-null) and its language is right-to-left.
 */
fun reviewOriginalRtl(review: Review): Boolean = reviewOriginal(review) != null && AppLanguage.isRtl(review.textLang)

/** Maps a raw review row to its display form for the given language. */
@Composable
private fun reviewUi(r: Review, language: String): ProReviewUi {
    // When no formatted date comes back, shows the text before the first 'T', or the whole string
    // if there is none.
    val dateLabel = muscatDate(r.date, language).ifBlank { r.date.substringBefore('T') }
    // The rating is clamped to 0..5, so 7 shows as 5 and -1 as 0.
    return ProReviewUi(
        id = r.id,
        rating = r.rating.coerceIn(0, 5),
        dateLabel = dateLabel,
        category = r.category,
        categoryLabel = r.category?.let { tradeLabel(it, language) },
        text = r.text,
        original = reviewOriginal(r),
        originalRtl = reviewOriginalRtl(r),
    )
}
