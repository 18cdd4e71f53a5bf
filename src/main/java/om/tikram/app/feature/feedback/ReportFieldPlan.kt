package om.tikram.app.feature.feedback

/**
 * Layout decisions for the report screen's message field and its surroundings.
 * Pure data, so the composable only reads the answers.
 */
data class ReportFieldPlan(
    /** Whether the pin field is shown. */
    val pinField: Boolean,
    /** Minimum number of lines of the message box. */
    val minLines: Int,
    /** Whether the helper text under the field is shown. */
    val showHelper: Boolean,
    /** The two actions in a Row rather than stacked. */
    val actionsInARow: Boolean,
    /** The capture preview side, in dp. */
    val thumbDp: Float,
    /** The message field height, in dp. */
    val fieldDp: Float,
)
