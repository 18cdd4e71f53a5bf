package om.tikram.app.feature.places

/**
 * Layout plan for the final-location preview: where it is placed, the optional
 * column widths and the map height.
 */
data class FinalLocationPreviewLayoutPlan(
    val placement: FinalLocationPreviewPlacement,
    /** Dp width for the form/controls column, or null. */
    val formWidthDp: Float?,
    /** Dp width for the map/preview column, or null. */
    val mapWidthDp: Float?,
    val mapHeightDp: Float,
)
