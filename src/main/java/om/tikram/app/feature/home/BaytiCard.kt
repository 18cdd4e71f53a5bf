package om.tikram.app.feature.home

/**
 * One rendered card on the home screen.
 */
data class BaytiCard(
    val fraction: Float?,
    val pctLabel: String?,

    val line: String,

    val next: String,

    val name: String? = null,
    val place: String? = null,
    val counts: String? = null,
)
