package om.tikram.app.flow

import om.tikram.app.data.model.Job
import om.tikram.app.data.model.JobNote

/** Only this customer context's latest mine + voice + media-backed note is fetched. */
suspend fun doneRouteLatestNote(model: FlowModel, owner: JobMediaOwner, j: Job): JobNote? {
    // Bails out before the notes request once the owner is no longer current.
    if (!doneRouteCurrent(model, owner)) return null
    // Takes the last match in list order; null when no note qualifies.
    return model.backend.jobs.notes(j.id).lastOrNull { it.mine && it.voice && it.mediaId != null }
}
