package om.tikram.app.flow

/** Identity that owns a job's media: user, auth generation, context and job. */
data class JobMediaOwner(
    val userId: String,
    val generation: Long,
    val contextKey: String?,
    val jobId: String
) {
    /**
     * Every field must match exactly; a null context matches only a null [contextKey].
     */
    fun matches(user: String?, authGeneration: Long, context: String?, job: String?): Boolean =
        user == userId &&
            authGeneration == generation &&
            context == contextKey &&
            job == jobId
}
