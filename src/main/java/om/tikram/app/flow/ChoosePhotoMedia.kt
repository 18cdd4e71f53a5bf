package om.tikram.app.flow

import android.content.Context
import android.net.Uri
import om.tikram.app.data.model.Media

/** Runs the chosen-photo upload under the owner's request context. */
suspend fun choosePhotoMedia(model: FlowModel, owner: JobMediaOwner, context: Context, uri: Uri): Media? =
    model.backend.ask.withRequestContext(owner.contextKey) {
        // Uses the same owner context key as the voice-note lookup in doneRouteLatest.
        guardedChosenPhoto(model, owner, context, uri)
    }
