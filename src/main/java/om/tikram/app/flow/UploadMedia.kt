package om.tikram.app.flow

import om.tikram.app.data.model.Media
import om.tikram.app.media.Attachment

/** Routes a prepared attachment to the backend video or photo upload depending on [Attachment.video]. */
suspend fun FlowModel.uploadMedia(
    attachment: Attachment,
    purpose: String,
    homeId: String?,
): Media = if (attachment.video) backend.ask.uploadVideo(attachment.bytes, attachment.mime, purpose, homeId)
else backend.ask.uploadPhoto(attachment.bytes, attachment.mime, purpose, homeId)
