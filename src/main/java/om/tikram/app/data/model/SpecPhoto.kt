/*
 * Maps a media object to a SpecPhoto, or to null when media_id is missing or blank.
 */
package om.tikram.app.data.model

import om.tikram.app.data.cmf.CmfObject

/** A spec photo media reference; [mediaId] is required and non-blank. */
data class SpecPhoto(
    val mediaId: String,
    val messageId: String?,
    val mime: String?,
    val sentAt: String?,
    val downloadUrl: String?,
) {
    companion object {
        fun fromCmf(o: CmfObject): SpecPhoto? {
            val id = o.string("media_id")?.takeIf { it.isNotBlank() } ?: return null
            // The other fields pass through as read, neither trimmed nor checked.
            return SpecPhoto(id, o.string("message_id"), o.string("mime"),
                o.string("sent_at"), o.string("download_url"))
        }
    }
}
