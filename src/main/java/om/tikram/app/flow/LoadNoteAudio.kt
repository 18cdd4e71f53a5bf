package om.tikram.app.flow

import om.tikram.app.data.model.JobCard
import om.tikram.app.data.model.JobNote

/** Voice-note playback loader: fetch the audio bytes of a note. */
suspend fun FlowModel.loadNoteAudio(card: JobCard, note: JobNote): ByteArray {
    val jobId = card.jobId
    // Audio is looked up by job as well as by note.
    return backend.pro.noteAudio(jobId, note)
}
