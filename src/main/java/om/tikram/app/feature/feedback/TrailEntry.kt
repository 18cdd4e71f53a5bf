package om.tikram.app.feature.feedback

/** One recorded action: when it happened, what kind it was (route, tap, sheet, …) and its label. */
data class TrailEntry(
    val atMs: Long,
    val kind: String,
    val label: String,
)
