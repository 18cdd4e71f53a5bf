package om.tikram.app.feature.feedback

/**
 * Outcome of one outbox flush pass.
 */
data class FlushResult(
    /** True when another pass should be scheduled. */
    val retry: Boolean,
    /** Requested delay in seconds before that pass. Only meaningful when [retry]. */
    val delayS: Long = 0L,
)
