/*
 * Decodes an upload target from a CmfObject: the media id, an optional URL and expiry, and a
 * header map flattened from a nested object.
 */
package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject

/** Upload target for a media object. */
data class MediaUpload(
    val mediaId: String,
    val uploadUrl: String?,
    val uploadHeaders: Map<String, String>,
    val expiresAt: String?,
) {
    companion object {
        /**
         * A missing upload_headers object yields an empty map rather than null, so uploadHeaders
         * can be iterated without a null check.
         */
        fun fromCmf(o: CmfObject): MediaUpload {
            // Only string-valued headers are kept.
            val hdrs = o.obj("upload_headers")?.let { h ->
                h.names.mapNotNull { k -> h.string(k)?.let { k to it } }.toMap()
            } ?: emptyMap()
            return MediaUpload(
                mediaId = o.reqString("media_id"),
                uploadUrl = o.string("upload_url"),
                uploadHeaders = hdrs,
                expiresAt = o.string("expires_at"),
            )
        }
    }
}
