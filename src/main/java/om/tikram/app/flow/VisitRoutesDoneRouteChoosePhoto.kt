/*
 * Uploads a chosen photo for a done route and records its media id or a failure flag in Compose
 * state. The upload runs under the owner's auth generation, and state is written only while
 * doneRouteCurrent still holds, so results for a stale owner are dropped.
 */
package om.tikram.app.flow

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import om.tikram.app.data.model.Media

internal suspend fun doneRouteChoosePhoto(
    model: FlowModel,
    owner: JobMediaOwner,
    context: Context,
    uri: Uri,
    photoMediaId: MutableState<String?>,
    attachmentFailed: MutableState<Boolean>,
) {
    val uploaded = try {
        model.backend.ask.withAuthGeneration(owner.generation) { doneRouteMedia(model, owner, context, uri) }
    } catch (e: Exception) {
        // Upload errors fall through as null.
        null
    }
    try {
        if (uploaded != null && doneRouteCurrent(model, owner)) {
            photoMediaId.value = uploaded.id
            attachmentFailed.value = false
        } else {
            if (doneRouteCurrent(model, owner)) attachmentFailed.value = true
        }
    } catch (e: Exception) {
        if (doneRouteCurrent(model, owner)) attachmentFailed.value = true
    }
}

private suspend fun doneRouteMedia(
    model: FlowModel,
    owner: JobMediaOwner,
    context: Context,
    uri: Uri,
): Media? =
    choosePhotoMedia(model, owner, context, uri)
