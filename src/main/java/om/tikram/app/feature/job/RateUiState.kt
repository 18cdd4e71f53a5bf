/*
 * Immutable state with a tech, star count, tip list and nullable tipIndex; publicReview, sending,
 * jobRef and directPay have defaults.
 */
package om.tikram.app.feature.job

data class RateUiState(
    val tech: TechUi,
    val time: String,
    val techStars: Int,
    val resultWorks: Boolean,
    val tips: List<String>,
    val tipIndex: Int?,
    val comment: String,
    val publicReview: String = "",
    val sending: Boolean = false,
    val jobRef: String? = null,
    val directPay: DirectPayUi? = null,
)
