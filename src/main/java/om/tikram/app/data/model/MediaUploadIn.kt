/*
 * Describes a media file to be registered for upload and turns it into a CmfObject whose keys are
 * the snake_case forms of the field names.
 */
package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject
import om.tikram.app.data.cmf.cmfObject

data class MediaUploadIn(
    val clientMediaId: String,
    val kind: String,
    val mime: String,
    val bytes: Long,
    val sha256: String,
    val purpose: String,
    val shotType: String? = null,
    val capturedAt: String? = null,
    val homeId: String? = null,
) {
    fun toCmf(): CmfObject = cmfObject {
        put("client_media_id", clientMediaId)
        put("kind", kind)
        put("mime", mime)
        put("bytes", bytes)
        put("sha256", sha256)
        put("purpose", purpose)
        // The last three fields default to null and are passed to put even when unset; whether a
        // null key is written depends on put.
        put("shot_type", shotType)
        put("captured_at", capturedAt)
        put("home_id", homeId)
    }
}
