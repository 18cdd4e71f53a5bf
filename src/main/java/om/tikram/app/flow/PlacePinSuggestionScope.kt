package om.tikram.app.flow

/** The exact visible editor/auth/context/language identity that owns a place suggestion. */
data class PlacePinSuggestionScope(
    val editorGeneration: Long,
    val pinGeneration: Long,
    val draftGeneration: Long,
    val signedIn: Boolean,
    val userId: String?,
    val verifiedUserId: String?,
    val authGeneration: Long,
    val contextKey: String?,
    val householdId: String?,
    val contextSelectionVersion: Long,
    val language: String,
    val languageGeneration: Long,
)
