/*
 * Posts a text note on a job, passing null as the last argument.
 */
package om.tikram.app.flow

internal suspend fun sendAwardedNoteText(model: FlowModel, jobId: String, text: String) {
    model.backend.pro.postNote(jobId, kind = "text", text = text, null)
}
