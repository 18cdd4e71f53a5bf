package om.tikram.app.feature.match

import om.tikram.app.data.api.TikramApiException
import om.tikram.app.data.model.Review
import om.tikram.app.data.model.ReviewCounts
import om.tikram.app.data.model.ReviewPage

/**
 * Which scope the reviews panel opens on (`reviewScopeDefault`) and what a chip tap does
 * (`reviewChipTap`), plus loading and paging of the review list.
 */

const val REVIEW_FETCH_LIMIT = 50
private const val REVIEW_FETCH_MAX_ROWS = 2_000
const val REVIEW_PAGE_SIZE = 20

fun reviewScopeDefault(categoryCount: Int): ReviewScope =
    if (categoryCount > 0) ReviewScope.Category else ReviewScope.All

/** A chip is only tappable when its count is above zero. */
fun reviewChipEnabled(count: Int): Boolean = count > 0

/**
 * Disabled is tested first, so a selected but disabled chip reports Disabled.
 */
fun reviewChipTap(enabled: Boolean, selected: Boolean): ReviewChipTap = when {
    !enabled -> ReviewChipTap.Disabled
    selected -> ReviewChipTap.AlreadyShowing
    else -> ReviewChipTap.Switch
}

/** The level word for a known level; an unknown one shows none. */
fun reviewLevelWord(level: String?): String? = when (level) {
    "fanni", "ustad", "muallim" -> level
    else -> null
}

/** Mean rating rounded half up to one decimal place, computed in integer arithmetic. */
fun averageReviewRating(items: List<Review>): Double {
    // An empty list returns 0.0 instead of dividing by zero.
    if (items.isEmpty()) return 0.0
    val total = items.sumOf { it.rating.toLong() }
    val count = items.size.toLong()
    // Adding count/2 before dividing rounds half up, for example ratings totalling 17 over 4
    // reviews give (170 + 2) / 4 = 43, shown as 4.3.
    return ((10 * total + count / 2) / count) / 10.0
}

/** The first `shown` rows, or one page when nothing is shown yet. */
fun reviewWindow(items: List<Review>, shown: Int = 0, pageSize: Int = REVIEW_PAGE_SIZE): List<Review> =
    items.take(shown.coerceAtLeast(0).takeIf { it > 0 } ?: pageSize)

/** Server lists have more while a cursor is present; client lists while held rows are not all shown. */
fun hasMore(list: ReviewList): Boolean =
    if (list.server) list.nextCursor != null
    else list.rows.size < held(list).size

/** Whether the category scope is empty while the technician has other reviews. */
fun showTradeEmpty(list: ReviewList): Boolean =
    list.scope == ReviewScope.Category && list.rows.isEmpty() && list.allCount > 0

/**
 * Loads the reviews for [jobCategory]. When the first page carries counts, the server scopes
 * the list; otherwise every page is fetched and the category is filtered locally, failing
 * when the pages don't form one complete, consistent snapshot.
 */
suspend fun loadReviews(
    jobCategory: String?,
    fetch: suspend (cursor: String?, scopeCategory: String?) -> ReviewPage,
): ReviewList {
    val probed = fetch(null, jobCategory)
    // Counts on the first page mean the server scopes the list, so no local scan runs.
    probed.counts?.let { return serverList(probed, it, fetch) }

    if (probed.items.size > REVIEW_FETCH_MAX_ROWS) {
        throw scanFailure(
            "reviews_filter_scan_limit",
            "Review list exceeds the complete client-side scan limit",
        )
    }
    val items = ArrayList(probed.items)
    val cursors = mutableSetOf<String>()
    var cursor = probed.nextCursor
    while (cursor != null) {
        // Checked before fetching so no request is made once the cap is reached.
        if (items.size >= REVIEW_FETCH_MAX_ROWS) {
            throw scanFailure(
                "reviews_filter_scan_limit",
                "Review list exceeds the complete client-side scan limit",
            )
        }
        // A repeated cursor would loop forever, and a cursor with no rows collected yet means
        // paging never advanced.
        if (!cursors.add(cursor) || items.isEmpty()) {
            throw scanFailure("reviews_filter_inconsistent", "Review pagination did not advance")
        }
        // Later pages are fetched unscoped because the category filter runs locally over the whole
        // list.
        val next = fetch(cursor, null)
        // Every later page must match the probe's technician and total, must not switch to server
        // counts, and must not be an empty page that still carries a cursor.
        val snapshotChanged = next.technicianId != probed.technicianId ||
            next.reviewCount != probed.reviewCount ||
            next.counts != null ||
            next.items.isEmpty() && next.nextCursor != null
        if (snapshotChanged) {
            throw scanFailure(
                "reviews_filter_inconsistent",
                "Review snapshot changed during pagination",
            )
        }
        // Checked before appending, so items never exceeds REVIEW_FETCH_MAX_ROWS.
        if (items.size + next.items.size > REVIEW_FETCH_MAX_ROWS) {
            throw scanFailure(
                "reviews_filter_scan_limit",
                "Review list exceeds the complete client-side scan limit",
            )
        }
        items.addAll(next.items)
        cursor = next.nextCursor
    }
    // The collected rows must equal the probe's reviewCount and hold no repeated ids, or the local
    // counts would be wrong.
    if (items.size != probed.reviewCount || items.map(Review::id).distinct().size != items.size) {
        throw scanFailure(
            "reviews_filter_inconsistent",
            "Review snapshot is incomplete or contains repeated rows",
        )
    }

    val categoryItems = items.filter { it.category == jobCategory }
    val scope = reviewScopeDefault(categoryItems.size)
    val allCount = items.size
    val allRating = averageReviewRating(items)
    // Matches the choice in held(), so hasMore and revealMore page through the same rows.
    val heldOuter = if (scope == ReviewScope.Category) categoryItems else items
    return ReviewList(
        server = false,
        scope = scope,
        allCount = allCount,
        categoryCount = categoryItems.size,
        rating = if (scope == ReviewScope.Category) averageReviewRating(categoryItems) else allRating,
        reviewCount = if (scope == ReviewScope.Category) categoryItems.size else allCount,
        rows = reviewWindow(heldOuter),
        nextCursor = null,
        allItems = items,
        categoryItems = categoryItems,
        allRating = allRating,
    )
}

/**
 * All scan failures carry status 503.
 */
private fun scanFailure(code: String, message: String): TikramApiException =
    TikramApiException(code, 503, message)

private suspend fun serverList(
    probed: ReviewPage,
    counts: ReviewCounts,
    fetch: suspend (cursor: String?, scopeCategory: String?) -> ReviewPage,
): ReviewList {
    val scope = reviewScopeDefault(counts.category)
    if (scope == ReviewScope.Category) {
        return ReviewList(
            server = true,
            scope = scope,
            allCount = counts.all,
            categoryCount = counts.category,
            rating = probed.rating,
            reviewCount = counts.category,
            rows = probed.items,
            nextCursor = probed.nextCursor,
        )
    }
    // No reviews in the category: load the unscoped list instead.
    val all = fetch(null, null)
    // The unscoped page may lack counts, so its reviewCount serves as the total.
    val allCount = all.counts?.all ?: all.reviewCount
    return ReviewList(
        server = true,
        scope = ReviewScope.All,
        allCount = allCount,
        categoryCount = counts.category,
        rating = all.rating,
        reviewCount = allCount,
        rows = all.items,
        nextCursor = all.nextCursor,
        allRating = all.rating,
    )
}

private fun held(list: ReviewList): List<Review> =
    if (list.scope == ReviewScope.Category) list.categoryItems else list.allItems

/** Append a fetched page to the shown rows; a null page leaves the list as it is. */
fun afterMore(current: ReviewList, next: ReviewPage?): ReviewList = when {
    next == null -> current
    else -> current.copy(rows = current.rows + next.items, nextCursor = next.nextCursor)
}

/** Show one more page of the rows held for the active client scope. */
fun revealMore(current: ReviewList): ReviewList {
    val source = held(current)
    // take() caps the window at the held size, so extra taps past the end change nothing.
    return current.copy(rows = reviewWindow(source, current.rows.size + REVIEW_PAGE_SIZE))
}

/** Switch a complete client-side list without discarding the other held scope. */
fun clientScope(current: ReviewList, scope: ReviewScope): ReviewList {
    // Both scopes stay held, so switching needs no fetch and paging stays local.
    val source = if (scope == ReviewScope.Category) current.categoryItems else current.allItems
    return current.copy(
        scope = scope,
        rating = if (scope == ReviewScope.Category) averageReviewRating(current.categoryItems) else current.allRating,
        reviewCount = if (scope == ReviewScope.Category) current.categoryCount else current.allCount,
        rows = reviewWindow(source),
        nextCursor = null,
    )
}
