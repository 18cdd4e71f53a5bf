/*
 * Fetches the audio bytes of one job note from the backend's pro API.
 */
package om.tikram.app.flow

import om.tikram.app.data.model.JobNote

internal suspend fun loadAwardedNoteAudio(model: FlowModel, jobId: String, note: JobNote): ByteArray =
    model.backend.pro.noteAudio(jobId, note)
