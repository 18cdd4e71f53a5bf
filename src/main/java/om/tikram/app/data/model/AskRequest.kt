/*
 * Rejects invalid ask requests at construction, so require throws IllegalArgumentException on any
 * disallowed combination.
 */
package om.tikram.app.data.model

/** Ask request; the init block checks the allowed field combinations and formats. */
data class AskRequest(
    val newRequest: Boolean? = null,
    val category: String? = null,
    val jobSpecId: String? = null,
    val problemPath: String? = null,
) {
    init {
        // A new request cannot also name a job spec.
        require(!(newRequest == true && jobSpecId != null))
        if (category != null) require(Regex("^[a-z_]{1,32}$").matches(category))
        if (problemPath != null) {
            require(problemPath.length <= 80)
            require(Regex("^[a-z0-9]+(?:[.-][a-z0-9]+)*(?:/[a-z0-9]+(?:[.-][a-z0-9]+)*)*$").matches(problemPath))
        }
        // problemPath needs newRequest true and no jobSpecId, e.g. "door/lock-2" with newRequest
        // true passes.
        if (problemPath != null) require(newRequest == true && jobSpecId == null)
    }
}
