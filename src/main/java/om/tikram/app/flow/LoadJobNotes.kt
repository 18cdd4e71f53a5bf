package om.tikram.app.flow

import om.tikram.app.data.model.JobCard
import om.tikram.app.data.model.JobNote

/** Fetch this job's notes. */
suspend fun FlowModel.loadJobNotes(card: JobCard): List<JobNote> = backend.pro.notes(card.jobId)
