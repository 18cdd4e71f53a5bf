package om.tikram.app.feature.match

import om.tikram.app.data.model.Review

/**
 * The resolved review list under the sheet's current scope. On the server both feeds ride
 * along (so the toggle is a local flip), [rows], [nextCursor] and [reviewCount] describe
 * the active scope, and [rating] averages it. Offline, [rows] carry every fetched review
 * and [nextCursor] is null; [categoryItems] is captured from them ONCE, BEFORE any scope
 * or rating flip filters them (the composer's optimistic re-insert must not vanish
 * merely because All is showing). Offline there's no separate aggregate, so [allRating]
 * mirrors [rating]: the same server-truth rule, just with nothing else to hold it.
 */
data class ReviewList(
    val server: Boolean,
    val scope: ReviewScope,
    /** The count under the All tab; server-true when [server], else rows.size. */
    val allCount: Int,
    /** The count under the Category tab; server-true when [server], else rows.size. */
    val categoryCount: Int,
    /** Average under [scope]; on the server, carried unchanged across a scope flip. */
    val rating: Double,
    val reviewCount: Int,
    val rows: List<Review>,
    val nextCursor: String?,
    /** Offline-only sources; empty on the server (whose rows already ARE the feeds). */
    val allItems: List<Review> = emptyList(),
    val categoryItems: List<Review> = emptyList(),
    /**
     * Average shown under the All tab (and on the tab chip): the server aggregate
     * carried across loads; offline it's derived from All's rows, so the
     * server-truth-vs-browse distinction collapses by design.
     */
    val allRating: Double =
        rating,
)
