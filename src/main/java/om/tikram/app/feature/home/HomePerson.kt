package om.tikram.app.feature.home

/**
 * A person shown on a home.
 */
data class HomePerson(
    val id: String,
    /** Display name. */
    val name: String,
    val role: String,
    val relation: String?,
    /** The app user's id, when the person has one. */
    val userId: String? = null,
)
