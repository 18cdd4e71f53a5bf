package om.tikram.app.flow

import om.tikram.app.media.Attachment

/**
 * Attachments of a change order kept together with the media ids they were
 * uploaded as. [matches] compares the form fields and each attachment's content.
 */
data class RetainedChangeOrderMedia(
    val jobId: String,
    val clientCoId: String,
    val identity: String,
    val title: String,
    val note: String,
    val codes: List<String>,
    val attachments: List<Attachment>,
    val mediaIds: List<String>,
) {
    /**
     * mediaIds are not compared. The size check is needed because zip stops at the shorter list.
     * Attachments must match pairwise in order, and bytes are compared by content, not by array
     * identity.
     */
    fun matches(
        jobId: String,
        clientCoId: String,
        identity: String,
        title: String,
        note: String,
        codes: List<String>,
        attachments: List<Attachment>,
    ) = this.jobId == jobId &&
        this.clientCoId == clientCoId &&
        this.identity == identity &&
        this.title == title &&
        this.note == note &&
        this.codes == codes &&
        this.attachments.size == attachments.size &&
        this.attachments.zip(attachments).all { (retained, current) ->
            retained.kind == current.kind &&
                retained.mime == current.mime &&
                retained.durationMs == current.durationMs &&
                retained.localUri == current.localUri &&
                retained.bytes.contentEquals(current.bytes)
        }
}
