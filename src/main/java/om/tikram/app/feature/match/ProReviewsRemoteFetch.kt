/*
 * Requests one review page from the backend matching service, with REVIEW_FETCH_LIMIT as the limit
 * and an optional category filter.
 */
package om.tikram.app.feature.match

import om.tikram.app.data.model.ReviewPage
import om.tikram.app.flow.FlowModel

internal suspend fun fetchReviewPage(
    model: FlowModel,
    id: String,
    cursor: String?,
    category: String?,
): ReviewPage =
    model.backend.matching.technicianReviews(id, cursor, REVIEW_FETCH_LIMIT, category)
