package om.tikram.app.update

/**
 * What the server says about client versions: the oldest it still serves, the newest on offer,
 * where to update and an optional message. Null fields mean no value was given.
 */
data class VersionNotice(
    val minVersion: Int? = null,
    val latestVersion: Int? = null,
    val updateUrl: String? = null,
    val message: String? = null,
)

/**
 * The stricter of two version bounds: the higher one, since a higher minimum blocks more clients
 * and a higher latest nudges more. Null only when both are null.
 */
fun stricterVersion(a: Int?, b: Int?): Int? = when {
    a == null -> b
    b == null -> a
    else -> maxOf(a, b)
}
