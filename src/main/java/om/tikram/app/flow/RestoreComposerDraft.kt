package om.tikram.app.flow

// AttachRoutes.kt (the composer and photo choosers, pending) holds this function too; this file
// goes when that file comes in.

fun restoreComposerDraft(
    model: FlowModel,
    sentGeneration: Long,
    words: String
) {
    // The words are restored only if no newer send or invalidation happened and the user has not
    // started a new draft.
    if (sentGeneration == model.composerDraftGeneration &&
        model.describeDraft.isBlank()
    ) {
        model.describeDraft = words
        model.composerOpen = true
    }
}
