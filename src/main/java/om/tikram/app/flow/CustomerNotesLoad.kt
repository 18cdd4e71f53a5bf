/*
 * Loads every note attached to one job from the backend jobs service.
 */
package om.tikram.app.flow

import om.tikram.app.data.model.JobNote

internal suspend fun customerNotesLoad(
    model: FlowModel,
    jobId: String,
): List<JobNote> = model.backend.jobs.notes(jobId)
