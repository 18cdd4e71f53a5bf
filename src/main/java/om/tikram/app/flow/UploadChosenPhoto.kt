/*
 * Uploads photo bytes that were already read through the backend's photo upload.
 */
package om.tikram.app.flow

import android.content.Context
import android.net.Uri
import om.tikram.app.data.model.Media

/**
 * The MIME type comes from the URI's resolver and falls back to image/jpeg when it reports none.
 */
suspend fun uploadChosenPhoto(model: FlowModel, context: Context, uri: Uri, bytes: ByteArray): Media =
    model.backend.ask.uploadPhoto(bytes, context.contentResolver.getType(uri) ?: "image/jpeg")
