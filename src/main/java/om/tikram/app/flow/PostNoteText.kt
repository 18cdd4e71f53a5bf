package om.tikram.app.flow

import om.tikram.app.data.model.JobCard

/** Post a plain text note on the job. */
suspend fun FlowModel.postNoteText(card: JobCard, text: String) {
    // Text notes carry the body as text and no media id.
    backend.pro.postNote(card.jobId, "text", text, null)
}
