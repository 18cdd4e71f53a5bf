package om.tikram.app.flow

import om.tikram.app.feature.ask.PhotoNote
import om.tikram.app.feature.ask.loadChatVideo

/** Load bytes for an in-chat video note. */
internal class LoadVideoNoteBytes(private val model: FlowModel) {
    /**
     * The backend's media fetch by id is handed to loadChatVideo as its loader.
     */
    suspend operator fun invoke(note: PhotoNote): ByteArray =
        loadChatVideo(note) { id -> model.backend.ask.mediaBytes(id) }
}
