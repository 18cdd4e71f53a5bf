package om.tikram.app.feature.feedback

/**
 * One row of the reporter's personal trail: the report's words, its [stage], the operator's
 * [reply] (when they have answered), and an optional [atMs] timestamp.
 */
data class MyReportRow(
    val key: String,
    val text: String,
    val atMs: Long?,
    val stage: MyReportStage,
    val reply: String?,
)
