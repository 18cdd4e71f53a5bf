package om.tikram.app.flow

import om.tikram.app.data.model.JobNote

/** Fetches the audio bytes of a voice note. */
internal suspend fun customerNotesAudio(
    model: FlowModel,
    jobId: String,
    note: JobNote,
): ByteArray = model.backend.jobs.noteAudio(jobId, note)
