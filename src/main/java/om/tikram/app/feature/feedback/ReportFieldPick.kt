package om.tikram.app.feature.feedback

/**
 * The sizing picked for the report field.
 */
internal data class ReportFieldPick(
    /** Number of lines the field shows. */
    val lines: Int,
    /** The body text size. */
    val field: Float,
)
