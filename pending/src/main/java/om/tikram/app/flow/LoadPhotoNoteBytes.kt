package om.tikram.app.flow

import om.tikram.app.feature.ask.PhotoNote
import om.tikram.app.feature.ask.loadChatPhoto

/** Load bytes for an in-chat photo note. */
internal class LoadPhotoNoteBytes(private val model: FlowModel) {
    /**
     * The backend's media fetch by id is handed to loadChatPhoto as its loader.
     */
    suspend operator fun invoke(note: PhotoNote): ByteArray =
        loadChatPhoto(note) { id -> model.backend.ask.mediaBytes(id) }
}
