/*
 * Posts a plain text note to a job, with no media id attached.
 */
package om.tikram.app.flow

internal suspend fun customerNotesPostText(
    model: FlowModel,
    jobId: String,
    text: String,
) {
    model.backend.jobs.postNote(jobId, "text", text, null)
}
