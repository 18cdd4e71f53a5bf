package om.tikram.app.flow

import android.content.Context
import android.net.Uri
import om.tikram.app.data.model.Media

/**
 * Reads and uploads the chosen photo, guarded by the owner still being current.
 */
suspend fun guardedChosenPhoto(model: FlowModel, owner: JobMediaOwner, context: Context, uri: Uri): Media? =
    guardedJobPhoto(
        { doneRouteCurrent(model, owner) },
        { readPhotoBytes(context, uri) },
        { bytes -> uploadChosenPhoto(model, context, uri, bytes) },
    )
