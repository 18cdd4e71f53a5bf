/*
 * Snapshot of sign-in and selection state, compared later to reject stale editor sessions.
 */
package om.tikram.app.feature.places

internal data class PublicPinEditorScope(
    val verifiedUserId: String,
    val authGeneration: Long,
    val contextKey: String,
    val selectionVersion: Long,
    val householdId: String,
    val homeId: String
)
