package om.tikram.app.feature.feedback

/** Immutable snapshot of the installed build. */
data class BuildInfo(
    val version: String,
    val code: Int,
    val commit: String,
    /** Build type. */
    val type: String,
    val debug: Boolean,
    val backend: String,
    val baseUrl: String,
    /** Transport posture. */
    val transport: String,
)
