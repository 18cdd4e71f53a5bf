package om.tikram.app.notify

/**
 * Live ids for one inbox group, with the kind of context they belong to.
 */
internal data class FlowIds(
    val threadId: String? = null,
    val roundId: String? = null,
    val jobId: String? = null,
    val lastJobRank: Int = -1,
    val verified: Boolean = false,
    val awardedJobId: String? = null,
    val awaitingRelease: Boolean = false,
    val contextKind: String? = null,
)
