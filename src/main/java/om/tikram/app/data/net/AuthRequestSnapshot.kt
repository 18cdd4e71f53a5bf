/*
 * Immutable copy of a generation number, both tokens and an optional verified owner.
 */
package om.tikram.app.data.net

data class AuthRequestSnapshot(
    val generation: Long,
    val accessToken: String?,
    val refreshToken: String?,
    val verifiedOwner: String? = null,
)
