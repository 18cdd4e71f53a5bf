package om.tikram.app.feature.feedback

/**
 * One recorded network call.
 */
data class NetCall(
    val atMs: Long,
    val method: String,
    val route: String,
    val status: Int,
    val latencyMs: Long,
    val requestId: String?,
    val error: String? = null,
)
