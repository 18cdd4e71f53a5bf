package om.tikram.app.feature.match

/**
 * Rendered state of one review scope chip.
 */
data class ReviewChipUi(
    val scope: ReviewScope,
    val label: String,
    val selected: Boolean,
    val enabled: Boolean,
)
