package om.tikram.app.data.model

/** The part of the open Job a concern is about. */
data class ConcernSubject(
    val name: String,
    val company: String,
    val technicianId: String?,
    val merchantId: String?,
    val jobId: String?,
    /** The visit's own reference. */
    val jobRef: String?,
    /** The category of what went wrong; null when unknown. */
    val category: String?,
)
