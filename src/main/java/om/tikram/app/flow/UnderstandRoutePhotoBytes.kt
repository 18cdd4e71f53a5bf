package om.tikram.app.flow

import om.tikram.app.feature.ask.PhotoNote
import om.tikram.app.feature.ask.loadChatPhoto

// Load a photo's bytes through the ask repository.
internal suspend fun FlowModel.understandPhotoBytes(image: PhotoNote) =
    loadChatPhoto(image) { backend.ask.mediaBytes(it) }
