package om.tikram.app.flow

/** Identity captured for one job cancellation: user, auth generation, context and job with its stored home. */
data class JobCancellationScope(
    val userId: String,
    val authGeneration: Long,
    val contextKey: String,
    val contextVersion: Long,
    val jobId: String,
    val storedHomeId: String
)
