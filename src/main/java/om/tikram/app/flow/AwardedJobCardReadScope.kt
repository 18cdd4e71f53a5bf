package om.tikram.app.flow

/** Context an awarded job card read was made in. */
data class AwardedJobCardReadScope(
    val jobId: String,
    val signedIn: Boolean,
    val verifiedUserId: String?,
    val authGeneration: Long,
    val proContextKey: String?,
    val contextVersion: Long,
    val reloadTick: Int,
)
