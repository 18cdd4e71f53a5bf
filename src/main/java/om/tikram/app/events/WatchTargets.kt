package om.tikram.app.events

/** What this device is watching right now. */
data class WatchTargets(
    val signedIn: Boolean = false,
    val contextKey: String? = null,
    val contextKind: String? = null,
    val threadId: String? = null,
    val roundId: String? = null,
    val roundFresh: Boolean = false,
    val jobId: String? = null,
    val intentId: String? = null,
)
