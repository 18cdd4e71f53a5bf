package om.tikram.app.flow

// AttachRoutes.kt (the composer and photo choosers, pending) holds this function too; this file
// goes when that file comes in.

fun openConversationAttachmentChooser(model: FlowModel) {
    // An already open composer keeps its draft generation. Opening fresh invalidates it first.
    // Staged attachments are always cleared.
    if (!model.composerOpen) model.invalidateComposerDraft()
    model.composerOpen = true
    model.composerSheetPinned = false
    model.composerAttachment = null
    model.composerExtraAttachments = emptyList()
    model.attachChooserOpen = true
}
