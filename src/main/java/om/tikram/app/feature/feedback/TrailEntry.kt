package om.tikram.app.feature.feedback

/** One recorded step of the [FeedbackTrail]: when, what kind of step, and its scrubbed label. */
data class TrailEntry(
    val atMs: Long,
    val kind: String,
    val label: String,
)
