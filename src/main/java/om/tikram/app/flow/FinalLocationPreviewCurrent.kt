/*
 * Snapshot of the scope, spec, household, auth, context and selection values, plus loading and
 * failure flags, for a final location preview.
 */
package om.tikram.app.flow

/**
 * Only publicEditorActive has a default, so every other field must be passed when constructing
 * this class.
 */
internal data class FinalLocationPreviewCurrent(
    val scope: FinalLocationRequestScope?,
    val specId: String?,
    val specVersion: Int?,
    val householdId: String?,
    val ownerId: String?,
    val signedIn: Boolean,
    val currentUserId: String?,
    val verifiedUserId: String?,
    val authGeneration: Long,
    val contextKey: String?,
    val contextVersion: Long,
    val selectionEpoch: Long,
    val selectedHomeId: String?,
    val loading: Boolean,
    val failed: Boolean,
    val publicEditorActive: Boolean = false,
)
