/*
 * Carries one review's display data: rating, date, optional labels and text, plus an optional
 * original text with its direction.
 */
package om.tikram.app.feature.match

data class ProReviewUi(
    val id: String,
    val rating: Int,
    val date: String,
    val category: String?,
    val tradeLabel: String?,
    val text: String?,
    val original: String? = null,
    val originalRtl: Boolean = false,   // whether [original] is right-to-left text
)
