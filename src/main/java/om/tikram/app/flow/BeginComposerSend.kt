package om.tikram.app.flow

// AttachRoutes.kt (the composer and photo choosers, pending) holds this function too; this file
// goes when that file comes in.

fun beginComposerSend(model: FlowModel): Long {
    // Bumping the generation invalidates restore callbacks from earlier sends. The returned value
    // identifies this send.
    model.invalidateComposerDraft()
    return model.composerDraftGeneration
}
