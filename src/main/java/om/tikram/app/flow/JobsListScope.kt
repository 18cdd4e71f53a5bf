/*
 * Bundles user id, auth generation and context key; data class equality compares all three.
 */
package om.tikram.app.flow

data class JobsListScope(
    val userId: String?,
    val authGeneration: Long,
    val contextKey: String?,
)
