package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject

/**
 * Page result from `/api/v1/home/reviews`. [nextCursor] is null when the
 * wire omits it or sends an empty string; [counts] is null unless both
 * counters are present.
 */
data class ReviewPage(
    val technicianId: String,
    val rating: Double,
    val reviewCount: Int,
    val items: List<Review>,
    val nextCursor: String? = null,
    val counts: ReviewCounts? = null,
) {
    companion object {
        /**
         * A missing rating or review_count defaults to 0. Unlike Review's text fields, next_cursor
         * is not trimmed, so a whitespace-only cursor is kept.
         */
        fun fromCmf(o: CmfObject): ReviewPage = ReviewPage(
            technicianId = o.reqString("technician_id"),
            rating = o.double("rating") ?: 0.0,
            reviewCount = o.int("review_count") ?: 0,
            items = o.objects("items", Review::fromCmf),
            nextCursor = o.string("next_cursor")?.takeIf { it.isNotEmpty() },
            // A partial two-counter object is treated as absent, not
            // defaulted from one field alone.
            counts = o.obj("counts")?.let { c ->
                val all = c.int("all")
                val category = c.int("category")
                // For example, counts {all: 12} alone yields null, not ReviewCounts(12, 0).
                if (all != null && category != null) ReviewCounts(all, category) else null
            },
        )
    }
}
