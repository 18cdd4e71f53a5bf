/*
 * Uploads a voice recording's bytes, then posts a voice note referencing the uploaded media.
 */
package om.tikram.app.flow

import java.io.File

internal suspend fun customerNotesUploadVoice(
    model: FlowModel,
    jobId: String,
    file: File,
    words: String,
) {
    val raw = file.readBytes()
    val media = model.backend.jobs.uploadNoteAudio(jobId, raw)
    // Blank words are sent as null.
    model.backend.jobs.postNote(jobId, "voice", words.ifBlank { null }, media.id)
}
