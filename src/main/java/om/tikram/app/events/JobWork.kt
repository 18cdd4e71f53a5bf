package om.tikram.app.events

/**
 * A job's id, its status if known, and how long ago it finished, if known.
 */
data class JobWork(
    val id: String,
    val status: String?,
    val doneAgoMs: Long? = null,
)
