package om.tikram.app.flow

import java.io.File

import om.tikram.app.data.model.JobCard

/** Voice note: upload the captured clip bytes, then attach that media
 *  id to the note. Blank words are sent as no text. */
suspend fun FlowModel.postNoteVoice(card: JobCard, file: File, words: String) {
    val id = card.jobId
    // Upload first, because the note needs the media id this returns.
    val media = backend.pro.uploadNoteAudio(id, file.readBytes())
    backend.pro.postNote(id, "voice", words.ifBlank { null }, media.id)
}
