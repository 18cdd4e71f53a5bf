package om.tikram.app.notify

/**
 * A pending watched intent.
 *
 * - [jobId] — the job this intent belongs to, if known.
 * - [jobCode] — the job's code, if known.
 * - [merchantName] — the merchant's display name, if known.
 */
data class WatchedIntent(
    val id: String,
    val jobId: String?,
    val jobCode: String?,
    val merchantName: String?,
)
