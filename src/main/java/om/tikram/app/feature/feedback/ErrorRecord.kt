package om.tikram.app.feature.feedback

/** One captured error. */
data class ErrorRecord(
    val atMs: Long,
    val className: String,
    val message: String?,
    val stack: List<String>,
    val route: String?,
    val onScreen: Boolean,
)
