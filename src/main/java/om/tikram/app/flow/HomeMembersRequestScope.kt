/*
 * Bundles the user, auth generation, context, household, home and selection version a request
 * targets.
 */
package om.tikram.app.flow

data class HomeMembersRequestScope(
    val userId: String,
    val authGeneration: Long,
    val contextKey: String,
    val householdId: String,
    val homeId: String,
    val selectionVersion: Long = 0L
)
