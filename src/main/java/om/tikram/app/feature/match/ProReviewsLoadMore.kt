/*
 * Fetches the next review page from the cursor and stores afterMore's result in the override
 * state; the finally block clears the loading flag even on failure.
 */
package om.tikram.app.feature.match

import androidx.compose.runtime.MutableState
import om.tikram.app.flow.FlowModel

internal suspend fun loadMoreReviews(
    view: ReviewList,
    model: FlowModel,
    id: String,
    cursor: String?,
    requested: String?,
    overrideState: MutableState<ReviewList>,
    loadingMoreState: MutableState<Boolean>,
) {
    try {
        // A failed fetch yields null instead of throwing, and afterMore receives that null.
        val next = runCatching { fetchReviewPage(model, id, cursor, requested) }.getOrNull()
        overrideState.value = afterMore(view, next)
    } finally {
        loadingMoreState.value = false
    }
}
