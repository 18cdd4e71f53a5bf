package om.tikram.app.flow

import om.tikram.app.data.model.JobNote

/** Pro awarded note history. */
suspend fun proAwardedNotes(
    model: FlowModel,
    jobId: String,
): List<JobNote> = model.backend.pro.notes(jobId)
