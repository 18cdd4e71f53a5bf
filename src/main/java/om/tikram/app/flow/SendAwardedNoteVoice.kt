/*
 * Reads the whole file into memory and uploads it, then posts a voice note that carries the
 * returned upload id.
 */
package om.tikram.app.flow

import java.io.File

internal suspend fun sendAwardedNoteVoice(
    model: FlowModel,
    jobId: String,
    file: File,
    words: String,
) {
    val upload = model.backend.pro.uploadNoteAudio(jobId, file.readBytes())
    // Blank words are sent as null text rather than as an empty string.
    model.backend.pro.postNote(
        jobId,
        kind = "voice",
        text = words.ifBlank { null },
        upload.id,
    )
}
