package om.tikram.app.data.model

/**
 * Review totals: all reviews and those in the current category.
 */
data class ReviewCounts(
    val all: Int,
    val category: Int,
)
