package om.tikram.app.flow

import om.tikram.app.media.Attachment

/**
 * Photos picked for the Describe entry of [generation] join the ones staged for it, up to six;
 * the entry sends them with its words when it starts the questions.
 */
fun FlowModel.addDescribeEntryPhotos(photos: List<Attachment>, generation: Long) {
    if (!describeEntryRequired || describeEntryGeneration != generation) return
    val staged = (listOfNotNull(composerAttachment) + composerExtraAttachments + photos).take(6)
    composerAttachment = staged.firstOrNull()
    composerExtraAttachments = staged.drop(1)
}
