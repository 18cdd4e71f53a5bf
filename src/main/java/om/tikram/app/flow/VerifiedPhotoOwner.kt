/*
 * Pairs a user id with an auth generation; cacheKey joins them generation first, e.g. "3:u1".
 */
package om.tikram.app.flow

data class VerifiedPhotoOwner(
    val userId: String,
    val authGeneration: Long,
) {
    val cacheKey: String get() = "$authGeneration:$userId"
}
