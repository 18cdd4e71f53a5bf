/*
 * Reloads the first review page for the chosen scope and rebuilds the shown list from it, keeping
 * earlier counts where the backend sends none.
 */
package om.tikram.app.feature.match

import androidx.compose.runtime.MutableState
import om.tikram.app.flow.FlowModel

internal suspend fun refreshReviews(
    view: ReviewList,
    next: ReviewScope,
    model: FlowModel,
    id: String,
    jobCategory: String?,
    overrideState: MutableState<ReviewList>,
    loadingMoreState: MutableState<Boolean>,
) {
    try {
        // Only the Category scope sends jobCategory; any other scope fetches unfiltered.
        val requestCategory = if (next == ReviewScope.Category) jobCategory else null
        // A failed fetch returns early, leaving the old list in place while the finally block
        // still clears loading.
        val page = runCatching {
            fetchReviewPage(model, id, null, requestCategory)
        }.getOrNull() ?: return
        val counts = page.counts
        val allCount = counts?.all ?: if (next == ReviewScope.All) page.reviewCount else view.allCount
        val categoryCount = when {
            next == ReviewScope.Category -> counts?.category ?: page.reviewCount
            // Outside Category scope a zero category count counts as absent, so the last known
            // count stays: view 5 and counts 0 gives 5.
            counts != null -> counts.category.takeIf { it > 0 } ?: view.categoryCount
            else -> view.categoryCount
        }
        // `reviewCount` follows the selected scope, so the shown count matches
        // the cohort being displayed (category count when filtering a
        // category, the overall count otherwise).
        val reviewCount = when (next) {
            ReviewScope.Category -> counts?.category ?: page.reviewCount
            else -> counts?.all ?: page.reviewCount
        }
        overrideState.value = view.copy(
            scope = next,
            allCount = allCount,
            categoryCount = categoryCount,
            rating = page.rating,
            reviewCount = reviewCount,
            rows = page.items,
            nextCursor = page.nextCursor,
        )
    } finally {
        loadingMoreState.value = false
    }
}
