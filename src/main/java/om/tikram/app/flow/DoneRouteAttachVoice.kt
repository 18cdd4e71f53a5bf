package om.tikram.app.flow

import androidx.compose.runtime.MutableState
import om.tikram.app.data.model.Job

/**
 * Loads the latest own voice note under the owner's auth generation; any failure marks the
 * attachment as failed while the owner is still current.
 */
suspend fun doneRouteAttachVoice(
    model: FlowModel,
    owner: JobMediaOwner,
    j: Job,
    voiceMediaId: MutableState<String?>,
    attachmentFailed: MutableState<Boolean>,
) {
    try {
        val latest = model.backend.ask.withAuthGeneration(owner.generation) { doneRouteLatest(model, owner, j) }
        // Rechecked after the suspending lookup so a stale owner never overwrites either state.
        if (doneRouteCurrent(model, owner)) {
            voiceMediaId.value = latest?.mediaId
            // No matching note also counts as a failed attachment.
            attachmentFailed.value = latest == null
        }
    } catch (e: Exception) {
        // Errors are swallowed; a stale owner leaves state untouched.
        if (doneRouteCurrent(model, owner)) attachmentFailed.value = true
    }
}
