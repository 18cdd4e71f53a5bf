package om.tikram.app.flow

import androidx.compose.runtime.DisposableEffectResult

/**
 * Composer-sheet teardown: closes the attachment chooser, unpins the sheet and drops the staged
 * attachments.
 */
internal class ComposerSheetDisposer(private val model: FlowModel) : DisposableEffectResult {
    override fun dispose() {
        // All four fields are reset, so a reopened sheet starts with no chooser, pin or staged
        // attachments.
        model.attachChooserOpen = false
        model.composerSheetPinned = false
        model.composerAttachment = null
        model.composerExtraAttachments = emptyList()
    }
}
