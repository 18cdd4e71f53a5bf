package om.tikram.app.flow

import om.tikram.app.feature.ask.PhotoNote
import om.tikram.app.feature.ask.loadChatVideo

// Load a clip's video bytes through the ask repository.
internal suspend fun FlowModel.understandVideoBytes(clip: PhotoNote) =
    loadChatVideo(clip) { backend.ask.mediaBytes(it) }
